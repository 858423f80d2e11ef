/*
 * Binds a ListView to the shared conversation list in PtChatData.chat, which every read, add and
 * delete here goes through. show must run first: it creates the adapter and wires the click and
 * long-click handlers, and size returns 0 until then. Each row shows the conversation title, icon,
 * unread badge and the first entry of its message list. Tapping a row opens the matching chat
 * screen or runs a command message's own handler, and a long press offers deletion.
 */
package nortador.im;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import nortador.frame.common.MRes;
import nortador.im.PtChatData.IMUserType;
import nortador.im.PtChatData.MsgRec;
import nortador.im.PtChatData.UserMsgRec;
import nortador.ui.YxdContextMenu;

public class YxdChatInfoList{
	protected ListViewAdapter adapter;
	protected ListView lstView;
	protected Context context;
	/**
	 * Layout resource inflated for every row; it must contain views with the ids image, title,
	 * value, time and newMsgCount.
	 */
	protected int layResID;
	public YxdChatInfoList(Context context,ListView lstView,int layResID){
		this.lstView=lstView;
		this.context=context;
		this.layResID=layResID;
	}
	public void show(){
		adapter=new ListViewAdapter(context);
		lstView.setAdapter(adapter);
		lstView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (position>=0){
					UserMsgRec item = PtChatData.chat.getItem(position);
					if (item!=null){
						// A command conversation whose last message has an onClick handler runs
						// that handler instead of opening a chat; without one, it falls through to
						// the normal chat screen.
						if (item.usertype==IMUserType.ut_Cmd && item.list.size()>0){
							MsgRec msg=item.getLastMsg();
							if (msg!=null && msg.onClick!=null){
								msg.onClick.exec(context, view, msg);
								return ;
							}
						}
						// The usertype extra is fixed at 0, while msg_usertype carries the
						// conversation's own type as an ordinal.
						Intent m_Intent = new Intent(context, YxdChatInfoList.getChatClass(item.usertype));
						m_Intent.putExtra("usertype", 0);
						m_Intent.putExtra("realname", item.realname);
						m_Intent.putExtra("usericon", item.icon);
						m_Intent.putExtra("msg_usertype", item.usertype.ordinal());
						m_Intent.putExtra("username", item.username);
						context.startActivity(m_Intent);	
					}
				}
			}
		});
		
		lstView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				UserMsgRec rec = PtChatData.chat.getItem(position);
				if(rec == null) return false;
				// Command conversations get no menu and return false, so the long press is not
				// consumed.
				if(rec.usertype != IMUserType.ut_Cmd){
					YxdContextMenu menu = new YxdContextMenu();
					menu.add("删除该聊天", new MyDeleteOnMenuItemClickListener(rec));
					menu.show(context, rec.getTitle());
					return true;
				}
				return false;
			}
		});
	}
	public int size(){
		// Counts through the adapter, so it is 0 before show is called even if the shared list has
		// entries.
		return adapter==null?0:adapter.getCount();
	}
	public UserMsgRec get(int index){
		return PtChatData.chat.getItem(index);
	}
	public void add(UserMsgRec item){
		add(item,-1);
	}
	public void add(UserMsgRec item,int index){
		PtChatData.chat.add(item,index);
	}
	/**
	 * Call after changing PtChatData.chat outside this class so the rows are rebuilt.
	 */
	public void invalid(){
		if (adapter!=null){
			adapter.notifyDataSetChanged();
		}
		if (lstView!=null){
			lstView.invalidate();
		}
	}
	static public Class<?> getChatClass(IMUserType usertype){
		Class<?> c=null;
		// The five system-style types open the system message screen; every other type, ut_User
		// and ut_Cmd included, opens the normal chat screen.
		switch (usertype) {
		case ut_System:
		case ut_Gps:
		case ut_ReqGoods:
		case ut_GoodsInfo:
		case ut_TempInfo:
			c = ui_Chat_SysMsg.class;
			break;
		default:
			c = ui_Chat.class;	
			break;
		}
		return c;
	}
	
	private class MyDeleteOnMenuItemClickListener implements OnMenuItemClickListener {
		public UserMsgRec rec = null;
		
		public MyDeleteOnMenuItemClickListener(UserMsgRec rec) {
			this.rec = rec;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if(rec == null) return false;
			// Deletes the record captured at long-press time rather than a position, then
			// refreshes the rows.
			PtChatData.chat.deleteChat(rec);
			adapter.notifyDataSetChanged();
			return true;
		}

	}
	
	protected class ListViewAdapter extends BaseAdapter{
		protected LayoutInflater mInflater;
		private int id_image;
		private int id_title;
		private int id_value;
		private int id_time;
		private int id_newMsgCount;
		/**
		 * Resolves the row view ids by name once, so getView only uses the stored ids.
		 */
		public ListViewAdapter(Context context){
			mInflater=LayoutInflater.from(context);
			id_image=MRes.id(context, "image");
			id_title=MRes.id(context, "title");
			id_value=MRes.id(context, "value");
			id_time=MRes.id(context, "time");
			id_newMsgCount = MRes.id(context, "newMsgCount");
		}
		@Override
		public int getCount() {
			return PtChatData.chat!=null?PtChatData.chat.count():0;
		}
		@Override
		public Object getItem(int position) {
			return PtChatData.chat.getItem(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// New rows get a ViewHolder stored as the view tag; recycled rows reuse it and skip
			// the findViewById calls.
			if (convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(layResID, null);
				holder.icon=(ImageView)convertView.findViewById(id_image);
				holder.title=(TextView)convertView.findViewById(id_title);
				holder.value=(TextView)convertView.findViewById(id_value);
				holder.time=(TextView)convertView.findViewById(id_time);
				holder.newMsgCount=(TextView)convertView.findViewById(id_newMsgCount);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			if (holder!=null){
				UserMsgRec item=PtChatData.chat.getItem(position);
				holder.title.setText(item.getTitle());
				holder.icon.setImageBitmap(item.getImg(context));
				if (item.unread>0){
					// The badge caps at 99, so 150 unread shows 99; zero unread hides the badge.
					if (item.unread>99){
						holder.newMsgCount.setText("99");
					}else{
						holder.newMsgCount.setText(String.valueOf(item.unread));
					}
					holder.newMsgCount.setVisibility(View.VISIBLE);
				}else{
					holder.newMsgCount.setVisibility(View.GONE);
				}
				if (item.list!=null){
					// An empty conversation that has not been initialised is filled once by
					// loadFromFile, called with 10 as its count argument.
					if (item.count()==0 && !item.isInit()){
						item.loadFromFile(null, 10, false);
					}
					if (item.count()>0){
						// The first list entry supplies the time and preview text shown on the
						// row.
						holder.time.setText(item.list.get(0).getTimeStr(false));
						holder.value.setText(item.list.get(0).getMsgText(context));
					}else{
						holder.time.setText("");
						holder.value.setText("");
					}
				}
			}
			return convertView;
		}
		private class ViewHolder {
			public TextView newMsgCount;
			public ImageView icon;
			public TextView title;
			public TextView value;
			public TextView time;
		}
	}
}
