/*
 * Keeps one friend-list screen per logged-in user: a ListView inflated from a layout resource
 * whose rows come from the friend list held by the base class, with header entries that run
 * callbacks and friend rows that open a chat. getInstance hands out the shared static instance
 * under Common.syncLock and rebuilds it when the uid changes; closeDB clears it so the next call
 * rebuilds. The base class calls the overridden hooks for header setup, icons, version text,
 * refresh and the change flag. showUserData uses the shared instance as a cache before falling
 * back to a lookup through ui_AddFriend.
 */
package nortador.im;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import nortador.common.Common;
import nortador.common.PtFirendListBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CommonState;
import nortador.ui.YxdAlertDialog;

public class PtFirendList extends PtFirendListBase implements AdapterView.OnItemClickListener {
	/**
	 * Shared instance read by the static helpers below; it is null until getInstance runs and
	 * again after closeDB, and while null setUnread and showUserData for other users do nothing.
	 */
	static public PtFirendList LinkMan=null;
	private ListView firend_list;	// 好友列表
	private FirendListViewAdapter firend_list_Adapter;
	private View view;
	public View getView(){
		return view;
	}
	private FriendItem mymsg;
	// 刷新显示数据
	public void notifyDataSetChanged(){
		// firend_list stays null when the layout failed to inflate, so refreshing is then a no-op.
		if (firend_list!=null){
			firend_list_Adapter.notifyDataSetChanged();
		}
	}
	static public void setUnread(boolean v){
		if (LinkMan==null || LinkMan.mymsg==null){
			return ;
		}
		// Maps the flag to the row's tag (true gives 1, false gives 0) and refreshes only when the
		// value changes, so a second setUnread(true) does nothing.
		int i=0;
		if (v){
			i=1;
		}
		if (LinkMan.mymsg.tag!=i){
			LinkMan.mymsg.tag=i;
			LinkMan.notifyDataSetChanged();
		}
	}
	static public boolean getUnread(){
		return PtChatData.chat==null?false:PtChatData.chat.getUnRead();
		
	}
	// 取得实例，用户变化时重建，否则重新设置上下文对象
	static public PtFirendList getInstance(Context context,int uid){
		synchronized (Common.syncLock) {
			// A different uid frees the old instance so its data is not kept for the new user; the
			// same uid reuses it with the newer context.
			if (LinkMan!=null && LinkMan.uid!=uid){
				LinkMan.free();
				LinkMan=null;
			}else if (LinkMan!=null){
				LinkMan.context=context;
			}
			if (LinkMan==null){
				LinkMan=new PtFirendList(context,uid);
			}
		}
		return LinkMan;
	}
	
	private PtFirendList(Context context,int uid){
		super(context,uid);
		view=MRes.inflate(context,"ui_main_listview",null);
		if (view!=null){
			firend_list=(ListView)MRes.findViewById(view,"listview");
			firend_list_Adapter=new FirendListViewAdapter(context);
			firend_list.setAdapter(firend_list_Adapter);
			firend_list.setOnItemClickListener(this);
		}else{
			firend_list=null;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions outside the base class's friend list are ignored.
		if (friend!=null && position>=0 && position<friend.size()){
			FriendItem item=friend.get(position);
			if (item.type<1){				// 功能或分组节点
				// Type 0 header entries carry a click callback; the type -1 group header added in
				// OnInitFriend has none, so tapping it does nothing.
				if (item.click!=null){
					item.click.exec(item);
				}
			}else{	// 好友节点，打开聊天
				Intent m_Intent=new Intent(context,ui_Chat.class);
				m_Intent.putExtra("username", item.name);
				m_Intent.putExtra("realname", item.realName);
				m_Intent.putExtra("usericon", item.icon);
				m_Intent.putExtra("usertype", item.usertype);
				// The message user type is always ut_User here, unlike the chat list, which passes
				// the record's own type.
				m_Intent.putExtra("msg_usertype", PtChatData.IMUserType.ut_User.ordinal());
				startActivity(m_Intent);
			}
		}
	}
	// 附近的人入口
	public FriendItem newFriendHeader_NearUser(int icon){
		// Built with type 0, so onItemClick treats it as a function entry and runs the callback,
		// which opens the nearby-users screen.
		return new FriendItem("附近的人",null,
				0,icon,new INotifyEvent() {
					@Override
					public void exec(Object arg0) {
						Intent intent=new Intent(context,ui_LbsUser.class);
						context.startActivity(intent);
					}
				});
	}
	// 添加新朋友入口
	public FriendItem newFriendHeader_AddFriend(int icon){
		return new FriendItem("添加新朋友",null,
				0,icon,new INotifyEvent() {
					@Override
					public void exec(Object arg0) {
						findUser(null);
					}
				});
	}
	@Override
	public void OnInitFriend() {
		IM.OnInitFriendHeader(this,friend);
		// Headers supplied by IM come first, then this group header with type -1, so friend rows
		// follow both.
		friend.add(new FriendItem("我的好友", null, -1,0,null));
	}
	public void findUser(String user){
		Intent intent=new Intent(context,ui_AddFriend.class);
		if (!TextUtils.isEmpty(user)){
			intent.putExtra("user", user);
		}
		context.startActivity(intent);
	}
	@Override
	protected String getCetVerStr(int level) {
		return IM.getVerStr(level);
	}
	@Override
	protected void showMoreDownListDlg(final FriendItem item) {
		if (item!=null){
			String[] items=new String[]{"查看资料","删除好友"};
			new YxdAlertDialog.Builder(context)
			.setTitle(item.getTitle())
			.setItems(items,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into items: 0 shows the profile, and 1 deletes the
					// friend, raises the shared change flag and refreshes the list at once.
					switch (which) {
					case 0:{
						showUserData(context, item.name);
						break;
					} 
					case 1:{		// 删除好友
						deleteFriend(item);
						setFriendChange(true);
						doDataChange();
						break;
					}
					}
				}
			})
			.show();	
		}
	}
	@Override
	protected Bitmap userIconToResId(int icon) {
		return UserIcon.getBitmap(context, icon);
	}
	@Override
	protected void doDataChange() {
		if (firend_list!=null){
			firend_list_Adapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void setFriendChange(boolean v) {
		CommonState.isFriendChange=v;
	}
	
	

	@Override
	public void closeDB(){
		super.closeDB();
		// Clearing the static instance makes getInstance build a fresh one on its next call.
		LinkMan = null;
	}
	
	public static void showUserData(final Context context,String name){
		showUserData(context, name, null);
	}
	// 显示用户资料：好友资料完整时直接显示，否则先查询再显示
	public static void showUserData(final Context context,String name,String realName){
		if (!TextUtils.isEmpty(name)){
			// The user's own name, compared ignoring case, opens the self-info screen instead.
			if (name.equalsIgnoreCase(IM.getUserName())){
				IM.onShowSelfInfo(context);
			}else if (LinkMan!=null){
				FriendItem item=LinkMan.getUserInfo(name);
				// A cached friend is shown directly only when it has a positive usertype and a
				// non-empty city; a passed realName that differs from the stored one updates it
				// first.
				if (item!=null && item.usertype>0 && !TextUtils.isEmpty(item.city)){
					if (!TextUtils.isEmpty(realName) && !realName.equals(item.realName)){
						LinkMan.updateFriendName(item.name, realName, -1);
					}
					ui_AddFriend.info(context, item);
				}else{
					Common.showWaitDlg(context, "正在读取信息，请稍等...");
					ui_AddFriend.finduser(context,name,0,true,true,new nortador.frame.base.INotifyEvent(){
						@Override
						public void exec(Object sender) {
							// The wait dialog is hidden on every callback; a null sender ends
							// there, a String sender is shown as a message, and anything else is
							// taken as the search result.
							Common.hideWaitDlg();
							if (sender!=null){
								if (sender!=null && sender.getClass()==String.class){
									MCommon.Hint(context, (String)sender);
								}else{
									PtChatManage.PtExecFindUser obj=(PtChatManage.PtExecFindUser)sender;
									if (obj.items==null || obj.items.size()==0){
										MCommon.Hint(context, "用户不存在");
									}else{
										CommonState.isFriendChange=true;
										// Picks the result whose name equals the searched user and
										// otherwise falls back to the first; for example, results
										// [a, b] for a search of b show index 1.
										int index=0;
										for(int i=0;i<obj.items.size();i++){
											if (obj.findUser.equals(obj.items.get(i).name)){
												index=i;break;
											}
										}
										ui_AddFriend.info(context, obj.items.get(index));
									}
								}
							}
						}
					});
				}
			}
		}
	}
}
