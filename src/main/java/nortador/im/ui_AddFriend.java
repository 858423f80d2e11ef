/*
 * Shows a screen that searches for users by a typed key and lists the matches, and tapping a row
 * opens that user's details. onCreate wires the button and the list, then reads the optional
 * extras "user", "usertype" and "title". When a user is given, it prefills the box and starts a
 * search. find clears the shared items list and calls the static finduser. finduser asks IM for
 * matches, caches every returned item, and hands the callback null, an error string, or the result
 * object. The callback then shows a dialog or swaps in the new items for the adapter to draw.
 */
package nortador.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nortador.common.Common;
import nortador.common.PtFirendListBase;
import nortador.common.PtViewListBase;
import nortador.frame.PtExecBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.UserLevel;
import nortador.frame.config.UserType;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

//查找并加入联系人界面
public class ui_AddFriend extends YxdActivity implements
		AdapterView.OnItemClickListener {
	private Button btnFind ;
	private EditText edtText;
	private ListView list ;
	private String key ;
	private ListViewAdapter list_Adapter;
	private List<PtFirendListBase.FriendItem> items = new ArrayList<PtFirendListBase.FriendItem>();
	/**
	 * Taken from the "usertype" extra (default 0) and passed unchanged to every search.
	 */
	private int usertype = 0 ;
	@Override
	public int getContentView() {
		return MRes.layout(this,"ui_chat_addfriend");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		btnFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				find();
			}
		});
		list.setOnItemClickListener(this);
		Intent intent = getIntent() ;
		String user = intent.getStringExtra("user") ;
		usertype = intent.getIntExtra("usertype",0) ;
		String title = intent.getStringExtra("title") ;
		if (!TextUtils.isEmpty(title)) setTitle(title) ;
		if (!TextUtils.isEmpty(user)){
			edtText.setText(user) ;
			edtText.setSelection(user.length());
			// A prefilled key is searched automatically, through a 100 ms delayed call rather than
			// straight from onCreate.
			PtExecBase.delayedExec(this, 100, new INotifyEvent(){
				@Override
				public void exec(Object sender) {
					find() ; 
				}
			}) ;
		}
	}
	private void initUI(){
		edtText = (EditText)MRes.findViewById(this,"edtText") ;
		btnFind = (Button)MRes.findViewById(this,"btnFind") ;
		list = (ListView)MRes.findViewById(this,"listview");
		list_Adapter = new ListViewAdapter(this);
		list.setAdapter(list_Adapter);
	}
	private void refresh(){
		list_Adapter.notifyDataSetChanged() ;
	}
	
	private void find(){
		// With no logged-in user id (below 1) the search silently does nothing, without a hint.
		if (IM.getUID()<1) return ;
		if (edtText.getText().length()==0){
			MCommon.Hint(this, "请输入要查找的内容");
			return ;
		}
		// The button stays disabled until the callback runs, and the callback re-enables it on
		// every outcome, null included.
		btnFind.setEnabled(false) ;
		// Old results are cleared and redrawn before the request, so a failed search leaves an
		// empty list.
		items.clear();
		refresh() ;
		// Saved in a field because getView compares each name against it.
		key = edtText.getText().toString();
		finduser(ui_AddFriend.this,  key , usertype,false, true, new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				btnFind.setEnabled(true) ;
				if (sender == null) return  ;
				// A String sender is the error message forwarded by finduser.
				if (sender!=null&&sender.getClass()==String.class) {
					YxdAlertDialog.MsgBox(ui_AddFriend.this, "查找联系人", (String)sender) ;
				} else {
					PtChatManage.PtExecFindUser obj = (PtChatManage.PtExecFindUser)sender;
					if (obj.IsOK &&obj.items!=null ) {
						// The result list itself replaces items, so the adapter reads it directly.
						// If the result is not OK, items stays empty and the hint below is shown.
						items = obj.items ;
						refresh() ;
					}
					if (items==null || items.size()<1 ){
						MCommon.Hint(ui_AddFriend.this, "系统中不存在你想找的人");
						return ;
					}
				}
			}
		}) ;
	}
	
	/**
	 * The callback gets null when the response is null or of an unexpected type. It gets
	 * ErrorMessage when that is non-empty, and otherwise the PtExecFindUser. matchall and
	 * onlineRead are passed straight to IM.findUser.
	 */
	public static void finduser(final Context context,final String name,final int usertype,boolean matchall,boolean onlineRead, final INotifyEvent callback) {
		IM.getInstance().findUser(name, usertype,matchall,onlineRead, new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				if (sender == null) {
					if (callback!=null) callback.exec(null) ;
					return ;
				}
				if (sender.getClass()==PtChatManage.PtExecFindUser.class){
					PtChatManage.PtExecFindUser obj = (PtChatManage.PtExecFindUser)sender;
					if (obj.ErrorMessage!=null&&obj.ErrorMessage.length()>0){
						if (callback!=null) callback.exec(obj.ErrorMessage) ;
						return ;
					}
					// Each found user is cached before the callback runs, so later screens see
					// their names and icons.
					if (obj.IsOK &&obj.items!=null ) {
						for(int i=0;i<obj.items.size();i++)
							updateDeviceData(obj.items.get(i)) ;
					}
					if (callback!=null) callback.exec(obj) ;
				} else
					if (callback!=null) callback.exec(null) ;
			}
		}) ;
	}
	/**
	 * Null items are skipped. Otherwise the item updates the chat user name and is added to
	 * LinkMan.
	 */
	private static void updateDeviceData(PtFirendListBase.FriendItem info) {
		if (info == null) return ;
		PtChatData.chat.updateUserName(info.icon, info.name, info.realName);
		PtFirendList.LinkMan.addUserInfo(info, true, true) ; 
	}
	public static void info(Context context,PtFirendListBase.FriendItem info) {
		// Items that are null or have an empty name open nothing.
		if (info == null || TextUtils.isEmpty(info.name)) return  ;
		ui_ChatUserInfo.showUserInfo(context, info, "加入时间",false);
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if (position<0) return ;
		info(ui_AddFriend.this,items.get(position));
	}
	
	protected class ListViewAdapter extends PtViewListBase.ViewListViewBaseAdapter {
		public ListViewAdapter(Context pContext) {
			super(pContext);
		}
		public int getCount() {
			return items.size();
		}
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder=null;
			PtFirendListBase.FriendItem item = items.get(position);
			// Only a recycled view that carries a tag reuses its holder. Otherwise a new row is
			// built for the item's type.
			if (convertView!=null && convertView.getTag()!=null )
				holder = (ViewHolder)convertView.getTag() ;
			if (holder==null){
				PtViewListBase.ViewListViewBaseAdapter.ItemViewHolder vi = initItem(item.type) ;
				view = vi.view ;
				holder = vi.holder;
				// The delete icon is hidden when a row is created, and recycled rows keep it
				// hidden.
				holder.imgdelete.setVisibility(View.GONE);
				view.setTag(holder) ;
			} else {
				view = convertView ;
			}
			String uname = item.name ;
			// A name equal to the search key is shown as typed. Others go through
			// Common.getViewUserName; for example, with key "bob", a row named "bob" is shown raw.
			if (uname!=null && !uname.equals(key))
				uname = Common.getViewUserName(uname) ;
			// With a real name, the title holds the real name and the value holds the user name.
			// Without one, the title holds the user name and the value is blank.
			if (!TextUtils.isEmpty(item.realName)){
				holder.title.setText(item.realName) ;
				holder.value.setText(uname) ;
			} else {
				holder.title.setText(uname) ;
				holder.value.setText("") ;
			}
			// The time field shows the user type text followed by the level text.
			holder.time.setText(UserType.toString(item.usertype)+UserLevel.toString(item.usertype,item.level));
			if (holder.imgIcon!=null) holder.imgIcon.setImageBitmap(UserIcon.getBitmap(ui_AddFriend.this,item.icon)) ;
			return view;
		}
	}	

}
