/*
 * Runs a chat screen with one peer: the peer comes from intent extras, the matching conversation
 * record is found or created in PtChatData.chat, and the nested adapter shows its messages. While
 * the screen is open it replaces the global PtChatData.onChange hook with its own refresh handler
 * and sets PtChatData.chatuser. It restores the earlier hook on back or destroy, and unbinds the
 * message service if it bound it. Older history is paged in through LoadMore, which reads records
 * from file in a YxdExecLoadMoreReqObj request. Each subclass supplies the actual send through
 * doSend(msgrec, callback), which the adapter's resend button calls.
 */
package nortador.im;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import nortador.common.BitmapCache;
import nortador.common.Common;
import nortador.common.PtFirendListBase;
import nortador.frame.PtRequestObj;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CommonState;
import nortador.im.resp.PtExecResqEventBase;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdListView;

public abstract class ui_Chat_Base extends YxdActivity {
	protected ListViewAdapter adapter;
	protected YxdListView lstView;
	/**
	 * The onChange handler that was installed before this screen, kept so it can be put back;
	 * isSetOnChange records whether it was replaced.
	 */
	private INotifyEvent lastOnChange=null;
	private boolean isSetOnChange=false;
	protected int msg_usertype=0;
	protected PtChatData.UserMsgRec  item=null;
	protected PtFirendListBase.FriendItem userdata=null; 
	private boolean  isNew=false;
	/**
	 * Starts true so the first image load scrolls to the newest row; the onChange handler sets it
	 * again when the newest record is an image.
	 */
	private boolean isScrollToBottom = true;
	private BitmapCache bmCache=null; 
	
	private boolean isbindsvr=false;
	@Override
	public void onDestroy() {
		// Only put the saved hook back if initUI replaced it; with no username in the intent the
		// global hook was never touched.
		if(isSetOnChange)
			PtChatData.onChange = lastOnChange;
		PtChatData.chatuser=null;		
		if(isbindsvr){
			IM.unbindSvr(this);
		}
 		super.onDestroy();
		
	}
	
	@Override
	public void onBackPressed(){ 
		if(isSetOnChange)
			PtChatData.onChange = lastOnChange;
		// Clearing the flag after restoring stops onDestroy from assigning the saved hook a second
		// time.
		isSetOnChange=false;
		lastOnChange=null; 
		super.onBackPressed();		
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		IM.setMsgSvrBgMode(false);
		// adapter is null when the screen opened without a peer, so the refresh is guarded.
		if(adapter!=null)
			adapter.notifyDataSetChanged(); 		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState); 
        // Loads the friend list first if it is not yet loaded and a user is logged in.
        if(PtFirendList.LinkMan==null && IM.getUID()>0){
			PtFirendList.getInstance(this,IM.getUID());
		} 
		
        Intent intent = getIntent();
        msg_usertype = intent.getIntExtra("msg_usertype", 0);
        String username = intent.getStringExtra("username");
        // An empty or missing username leaves userdata null, and initUI then builds no list at
        // all.
        if(TextUtils.isEmpty(username))
        	userdata=null;
        else{
        	userdata = new PtFirendListBase.FriendItem();
        	userdata.name=username;
        	userdata.icon=intent.getIntExtra("usericon", 0);
        	userdata.realName=intent.getStringExtra("realname");
        	userdata.usertype=intent.getIntExtra("usertype", 0); 	      	        
        }   
        initUI();          
		GetMsgServiceBase.cancelNotification();
		IM.setMsgSvrBgMode(false);  
	}
	
	protected void initUI(){ 
		if(userdata!=null){		
			this.item = PtChatData.chat.getValue(userdata.name,PtChatData.IMUserType.values()[this.msg_usertype]);
			// No stored conversation yet: a fresh record is created and marked new, and it is only
			// registered in the chat list if loading from file finds records (LoadMore calls the
			// callback only when loadCount > 0).
			if(this.item==null){				
				this.item = PtChatData.chat.newUser(this.userdata.name,this.userdata.realName,PtChatData.IMUserType.intToUserType(msg_usertype), this.userdata.icon);
				this.isNew=true;
				this.LoadMore(0, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						PtChatData.chat.addUser(ui_Chat_Base.this.item);
						CommonState.isMsgListChange = true;
					}					
				});
			}else{
				this.item.icon=userdata.icon;
				this.item.realname=userdata.realName;
				// An existing record that is not yet initialised gets its stored messages loaded
				// before the list is bound.
				if(!this.item.isInit()){
					this.item.loadFromFile();
				}
			}
			this.setTitle(this.item.getTitle());			
			// Opening the chat clears the unread state, and the flag tells the message list to
			// redraw when there was something unread.
			if (this.item.unread >0) 
				CommonState.isMsgListChange = true;
			this.item.unread = 0; 
			this.item.newmsgtime = 0;
			lstView = (YxdListView) MRes.findViewById(this, "listview");
			adapter = new ListViewAdapter(this);
			lstView.setPullLoadEnable(false);
			// Pull-to-refresh loads older history, so it stays on only while the record says more
			// history remains.
			lstView.setPullRefreshEnable(!this.item.isInitEnd());
			lstView.setAdapter(adapter);
			lstView.setDivider(null);			
			lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
			});			
			
			lstView.setOnLoadListener(new YxdListView.OnLoadListener(){
				public void onRefresh() {						
					if(ui_Chat_Base.this.item!=null)
						LoadMore(200, null);
					else
						ui_Chat_Base.this.lstView.setLoadMoreable(false);					 
				}
				public void onLoadMore() {
				}
			});
			
			// Scrolls to the last row, which is the newest message because the adapter reverses
			// the record's list.
			lstView.setSelection(adapter.getCount()-1);
			lastOnChange = PtChatData.onChange;
			PtChatData.onChange = new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					// Re-reads the record by name on every change, because a conversation opened
					// as new may only now exist in the chat data; once it does, it replaces the
					// local item and isNew is cleared.
					PtChatData.UserMsgRec  tmp = PtChatData.chat.getValue(ui_Chat_Base.this.userdata.name,PtChatData.IMUserType.intToUserType(msg_usertype));
					if(ui_Chat_Base.this.isNew && tmp!=null){
						tmp.icon=ui_Chat_Base.this.userdata.icon;
						ui_Chat_Base.this.item=tmp;
						ui_Chat_Base.this.isNew=false;
					}
					// list.get(0) is the newest record; if it is an image, scrolling is re-armed
					// so the view follows it to the bottom after the bitmap loads.
					if(!ui_Chat_Base.this.isScrollToBottom && tmp!=null && tmp.list.size()>0){
						PtChatData.MsgRec  rec = tmp.list.get(0);
						ui_Chat_Base.this.isScrollToBottom = rec.wp==2; //最新一条是图片消息时，图片加载后跟随到底部
					}
					adapter.notifyDataSetChanged(); 
					// Selecting getCount(), one past the last row, scrolls the list fully to the
					// bottom.
					lstView.setSelection(adapter.getCount());						
				}
			};
			isSetOnChange=true;
			PtChatData.chatuser=userdata.name;
			isbindsvr = IM.startSvr(this);
		}else{
			this.setTitle("会话");
		}
	}
	
	//发送消息内容
	protected void doSend(PtChatData.MsgRec msgrec,String msg,int chatDataType,INotifyEvent callback){ 
		// Returns without calling the callback when there is no conversation or no logged-in user,
		// so callers waiting on it get no reply.
		if(this.item==null) return;
		if(IM.getUID()<1) return;
		IM.getInstance().SendMsg(this.item.username,this.item.realname, msg,chatDataType, msgrec,callback);
	}
	
	/**
	 * Loads up to six more stored records in a background request; delay is 0 when opening a new
	 * chat and 200 on pull-to-refresh.
	 */
	public void LoadMore(int delay,final INotifyEvent callback){
		YxdExecLoadMoreReqObj execObj= new YxdExecLoadMoreReqObj();
		execObj.Owner=null;
		execObj.item=this.item;
		execObj.context=this;
		execObj.CallBack=new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				// The class must match exactly; any other sender, including a subclass, is
				// ignored.
				if(sender==null || sender.getClass()!=YxdExecLoadMoreReqObj.class)
					return;
				YxdExecLoadMoreReqObj obj = (YxdExecLoadMoreReqObj)sender;
				if(callback!=null && obj.loadCount>0){
					callback.exec(sender);
				}
				if(adapter!=null){
					adapter.notifyDataSetChanged(); 
					lstView.stopRefresh();
					// The older rows are added above, so selecting loadCount keeps the row that
					// was on top before in view. For example, with 6 rows loaded into a list of
					// 20, row 6 is the old first row.
					if(lstView.getCount()>obj.loadCount){
						lstView.setSelection(obj.loadCount);						
					}					
					lstView.setPullRefreshEnable(!item.isInitEnd());
				}
			}			
		};	
		YxdExecBase.ExecuteRequest(null, execObj, delay);
	}
	
	protected abstract void doSend(PtChatData.MsgRec msgrec,INotifyEvent callback);

	/**
	 * Background request that pulls older messages of one conversation from file and reports how
	 * many were read in loadCount.
	 */
	public static class YxdExecLoadMoreReqObj extends PtRequestObj{
		public int loadCount=0;
		public PtChatData.UserMsgRec item=null;
		@Override
		protected void Execute() {
			try{
				if(item!=null)
					loadCount=item.loadFromFile(null,6, false);				
			}catch(Exception ex){
				ex.printStackTrace();
			}	
		}
	}

	public void notifyDataSetChanged(){
		if(this.adapter!=null)
			this.adapter.notifyDataSetChanged(); 
	}

	//播放语音
	protected void playAudio(final ImageView imgPlaying, final PtChatData.MsgRec msg, final String filename){
	}
	
	/**
	 * Renders the conversation's records, one row layout per direction and content kind, reusing
	 * rows only when the layout matches.
	 */
	protected class ListViewAdapter extends BaseAdapter {			
		protected LayoutInflater mInflater;
		/**
		 * Screen density, used to turn dp widths into pixels for the voice bubble.
		 */
		private float dpMetrics=(float)1.0; //设备像素比例
		protected String menulist[] = null;
		
		public ListViewAdapter(Context context){			
			mInflater = LayoutInflater.from(context); 			
			DisplayMetrics dm = context.getResources().getDisplayMetrics();  
			dpMetrics = dm.density;  
			
			lst_chating_item_msg_text_left=MRes.layout(context, "lst_chating_item_msg_text_left");
			lst_chating_item_msg_sound_left=MRes.layout(context, "lst_chating_item_msg_sound_left");
			lst_chating_item_msg_image_left=MRes.layout(context, "lst_chating_item_msg_image_left");
			lst_chating_item_msg_text_right=MRes.layout(context, "lst_chating_item_msg_text_right");
			lst_chating_item_msg_sound_right=MRes.layout(context, "lst_chating_item_msg_sound_right");
			lst_chating_item_msg_image_right=MRes.layout(context, "lst_chating_item_msg_image_right");
			
			tv_sendtime=MRes.id(context, "tv_sendtime");
			tv_chatcontent=MRes.id(context, "tv_chatcontent");
			iv_userhead=MRes.id(context, "iv_userhead");
			iv_failed=MRes.id(context, "iv_failed");
			iv_playing=MRes.id(context, "iv_playing");
			lay_sound=MRes.id(context, "lay_sound");
			img_chatcontent=MRes.id(context, "img_chatcontent");
			ip_progressBar=MRes.id(context, "ip_progressBar");
		}
		
		private int lst_chating_item_msg_text_left,lst_chating_item_msg_sound_left,lst_chating_item_msg_image_left;
		private int lst_chating_item_msg_text_right,lst_chating_item_msg_sound_right,lst_chating_item_msg_image_right;
		private int tv_sendtime,tv_chatcontent,iv_userhead,iv_failed,iv_playing,lay_sound,img_chatcontent,ip_progressBar;
		
		public int getCount() {
			return item!=null ? item.count():0;
		}

		public Object getItem(int position) {
			// The record list holds the newest message at index 0, so the position is reversed:
			// with 5 records, position 0 maps to index 4 (oldest) and position 4 to index 0.
			return item.list.get(item.list.size() - position - 1);
		}

		public long getItemId(int position) {
			return position; 
		}
		
		/**
		 * Received messages use the left layouts and sent ones the right. wp 0 gives text, 1 sound
		 * and 2 image, and any other wp falls back to the text layout.
		 */
		private int getViewID(boolean isrecv,int chatDataType){
			return isrecv ? (chatDataType==0 ? lst_chating_item_msg_text_left 
					: (chatDataType==1 ? lst_chating_item_msg_sound_left
							: (chatDataType==2 ? lst_chating_item_msg_image_left : lst_chating_item_msg_text_left)))
							: (chatDataType==0 ? lst_chating_item_msg_text_right
								: (chatDataType==1 ? lst_chating_item_msg_sound_right 
								  : (chatDataType==2 ? lst_chating_item_msg_image_right : lst_chating_item_msg_text_right)));
		}
		
		private SpannableString getMsgContext(String msg){
			return YxdEmojiManage.getInstace(ui_Chat_Base.this).getExpressionString(ui_Chat_Base.this, msg); 
		}
		private int syncDelImageRef=0; //异步Job计数器
		public View getView(int position, View convertView, ViewGroup parent) {
			final int index = item.list.size() - position - 1;
			final PtChatData.MsgRec msg = item.list.get(index);
			int flags=this.getViewID(msg.isrecv,msg.wp);
			ViewHolder holder=null;
			// A recycled row is reused only if it was inflated with the same layout; otherwise its
			// holder would lack the sound or image views.
			if(convertView!=null && convertView.getTag()!=null){
				holder = (ViewHolder) convertView.getTag();
				if(holder.flags!= flags)
					holder=null;
			}
			
			if(holder==null){
				convertView = mInflater.inflate(flags, null);
				holder = new ViewHolder();
				holder.img_chatcontent=null;//必须复位空
				holder.tvSendTime = (TextView) convertView.findViewById(tv_sendtime);
				holder.tvContent = (TextView) convertView.findViewById(tv_chatcontent);
				holder.icon = (ImageView) convertView.findViewById(iv_userhead);
				holder.iv_failed = (ImageView) convertView.findViewById(iv_failed);
				if(msg.wp==1){
					holder.soundplaying = (ImageView) convertView.findViewById(iv_playing);
					holder.lay_sound = (LinearLayout) convertView.findViewById(lay_sound);
				}else if(msg.wp==2){
					holder.img_chatcontent = (ImageView) convertView.findViewById(img_chatcontent);
				}
				holder.flags = flags;
				convertView.setTag(holder); 
			}
			
			if(msg.time>0){
				//与下一条消息在同一分钟内时不显示时间
				if(index<item.list.size()-1 && DateHelper.cmpTimeMinute(msg.time, item.list.get(index+1).time)){
					holder.tvSendTime.setVisibility(View.GONE);
				}else{
					holder.tvSendTime.setText(msg.getTimeStr(true));
					holder.tvSendTime.setVisibility(View.VISIBLE); 
				}
			}else
				holder.tvSendTime.setVisibility(View.GONE);
			
			if((msg.isrecv)){
				holder.icon.setImageBitmap(item.getImg(ui_Chat_Base.this));
			}else{ 
				holder.icon.setImageBitmap(PtChatData.chat.getImg(ui_Chat_Base.this));
				// flags 0 on a sent message marks it as not confirmed, so the failed icon is shown
				// and tapping it offers a resend.
				if(msg.flags==0){
					// A final copy of the holder lets the nested listeners reach the progress bar
					// and failed icon of this row.
					final ViewHolder mholder=holder; 
					// The progress bar is looked up only for these unconfirmed rows, because the
					// resend path is the only code that uses it.
					mholder.ip_progressBar = (ProgressBar) convertView.findViewById(ip_progressBar);
					mholder.iv_failed.setVisibility(View.VISIBLE);
					mholder.iv_failed.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {						
							final Dialog dialog=new YxdAlertDialog.Builder(ui_Chat_Base.this)
							.setTitle("重发")
							.setMessage("确认重发该消息?")
							.setNegativeButton("取消",null)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {			
									mholder.ip_progressBar.setVisibility(View.VISIBLE);
									mholder.iv_failed.setVisibility(View.GONE);
									doSend(msg,new INotifyEvent() {
										@Override
										public void exec(Object sender) {
											try{
												mholder.ip_progressBar.setVisibility(View.GONE);
												if(sender==null || sender.getClass()!=PtChatManage.PtExecSendMsg.class)
													return;
												PtChatManage.PtExecSendMsg obj = (PtChatManage.PtExecSendMsg)sender;											
												// On failure the failed icon returns so the user can
												// retry; on success the conversation is saved to
												// file with the updated record.
												if(!obj.getIsOK())
													mholder.iv_failed.setVisibility(View.VISIBLE); //未成功
												else											
													ui_Chat_Base.this.item.saveToFile(null);
												if(!obj.getIsOK() && obj.ErrorMessage!=null && obj.ErrorMessage.length()>0){
													MCommon.Hint(ui_Chat_Base.this, obj.ErrorMessage);
												}	
											}catch(Exception ex){
											}
										}										
									});																		
								}})								
							.create();
							dialog.show();
						}});
				}else
					holder.iv_failed.setVisibility(View.GONE);
			}

			
			boolean istext=true; //先获得画面，再填充内容

			if(msg.type==PtChatData.MsgType.msg_Chat){
				if(holder.tvContent!=null)
					holder.tvContent.setOnClickListener(null); //必须解除。否则会错误定位到其它行
				if(holder.img_chatcontent!=null)
					holder.img_chatcontent.setOnClickListener(null); //必须解除。否则会错误定位到其它行
				
				if(msg.wp==0){							
					holder.tvContent.setTextColor(Color.BLACK);
					holder.tvContent.setText(getMsgContext(msg.msg));
				}else if(msg.wp==5){
					holder.tvContent.setTextColor(Color.BLACK);
					// Location messages carry JSON with addr, lat and lng; unparseable content
					// shows an invalid-location line and the click does nothing.
					final JSONObject json = JSONObject.parseObject(msg.msg);
					if(json==null) 
						holder.tvContent.setText("[无效的位置信息]");
					else{
						holder.tvContent.setText(Html.fromHtml("[我的位置]<br>"
							+"<b><font color='red'>"+json.getString("addr")+"</font></b>"
							+"<br>提示: 点击信息在地图查看位置。"));
					}
					holder.tvContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(json!=null)
								IM.onShowMap(ui_Chat_Base.this, json.getDoubleValue("lat"),json.getDoubleValue("lng"), "位置信息", json.getString("addr"));							
						}});
					istext=false; //使用点击功能显示信息，不用长按快捷键功能
				}else if(msg.wp==4){
					holder.tvContent.setTextColor(Color.BLACK);
					holder.tvContent.setText(getMsgContext(msg.msg));
				} else if(msg.wp==2){
					// Image rows get their own click and long-click handlers, so the text
					// long-press menu below is skipped.
					istext=false;				
					if(holder.img_chatcontent!=null){
						
						if(bmCache==null)
							bmCache = new BitmapCache(ui_Chat_Base.this);								
						// Counts image loads still pending; each callback decrements it, and only
						// when all of them have finished is the list refreshed once and scrolled.
						syncDelImageRef++;
						bmCache.displayBmp(holder.img_chatcontent, null, msg.msg, new BitmapCache.ImageCallback() {
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap,Object... params) {
								if(--syncDelImageRef<1){
									adapter.notifyDataSetChanged();
									if(isScrollToBottom){
										ui_Chat_Base.this.lstView.setSelection(ui_Chat_Base.this.adapter.getCount());
										isScrollToBottom = false;//只跟随到底部一次！
									}
									syncDelImageRef=0;
								}
							}						
						});

						holder.img_chatcontent.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent  m = new Intent(ui_Chat_Base.this,ui_ViewPicture.class);  
										m.putExtra("fname",msg.msg);
										m.putExtra("flags", -1);
										ui_Chat_Base.this.startActivity(m);								 
									}});
						// The long-press handler captures the record index at bind time, and the
						// delete acts on that index.
						holder.img_chatcontent.setOnLongClickListener(new MyDeleteMsgItem(index));
					}
				}else if(msg.wp==1){		
					holder.tvContent.setText(String.valueOf(msg.lp/1000)+"\"");
					
					ViewGroup.LayoutParams p = holder.lay_sound.getLayoutParams();
					// The bubble grows 5 dp per second of lp (milliseconds), capped at 120 dp over
					// a base of 84 dp. For example, 10000 gives 10 s, then 50, then 134 dp, and
					// 30000 caps at 204 dp. A value of 1 or less gets 80 dp, and 2 to 999 gives 84
					// dp.
					if(msg.lp>1){
						int m=msg.lp/1000*5;
						if(m>120) m=120;
						p.width = (int)((m+84)*dpMetrics);  //宽度随语音时长增加，最宽(120+84)dp
					}else
						p.width = (int)(80*dpMetrics);
					
					holder.lay_sound.setLayoutParams(p);
					final ImageView imgPlaying = holder.soundplaying;					
					holder.lay_sound.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setSelected(true);
							playAudio(imgPlaying,msg,msg.msg);							
						}});
					holder.lay_sound.setOnLongClickListener(new MyDeleteMsgItem(index));
				}
			}else if(msg.type==PtChatData.MsgType.msg_Gps){
				holder.tvContent.setTextColor(Color.GRAY);
				holder.tvContent.setText(getMsgContext("[GPS平台信息]\n"+msg.msg));
			}else if(msg.type==PtChatData.MsgType.msg_ReqGoods){
				holder.tvContent.setTextColor(Color.DKGRAY);
				holder.tvContent.setText(getMsgContext("[求货信息]\n"+msg.msg));				
			}else if(msg.wp==7){  
				// wp 7 is an invitation: flags 0 means still pending and clickable, 1 accepted,
				// and any other value is shown as rejected.
				if(msg.flags==0){
					holder.tvContent.setTextColor(Color.BLUE);
					holder.tvContent.setText(getMsgContext(msg.getMsg()+" (提示：点击信息选择是否接受。)"));
					holder.tvContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {			
							// The flag is checked again at click time because the row may already
							// have been answered since it was bound.
							if(msg.flags==0){
								if(TextUtils.isEmpty(msg.tmpData)){
									ui_Chat_Base.this.showHint("无效的请求");
								}else{													
									YxdAlertDialog.showSelDialog(ui_Chat_Base.this,ui_Chat_Base.this.item.getTitle(), 
											new String[]{"接受","拒绝","查看用户资料"},
											 new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
											// Choice 2 opens the sender's profile from tmpData;
											// choices 0 and 1 are passed to IM.onItemClickEvent as
											// accept or reject.
											if(which==2){												
												PtFirendList.showUserData(ui_Chat_Base.this, msg.tmpData);
											}else{
												Common.showWaitDlg(ui_Chat_Base.this, "正在处理，请稍等...");
												IM.onItemClickEvent(ui_Chat_Base.this,msg, which, new INotifyEvent() {
													@Override
													public void exec(Object sender) {
														Common.hideWaitDlg();
														if(sender!=null){
															PtExecResqEventBase  obj = (PtExecResqEventBase )sender;
															// On success the answer is stored in flags, and
															// issave is cleared so the changed record is written
															// again by saveToFile.
															if(obj.IsOK){
																if(obj.accept)
																	msg.flags=1;
																else
																	msg.flags=2;
																msg.issave=false;
																ui_Chat_Base.this.item.saveToFile(null);  														
																adapter.notifyDataSetChanged();
															}else if(TextUtils.isEmpty(obj.ErrorMessage))
																ui_Chat_Base.this.showHint("操作失败，请稍候再试。");
															else
																ui_Chat_Base.this.showHint(obj.ErrorMessage);
														}															
													}													
												});
											}													 												
										}});
								}
							}							
						}});
				}else{
					holder.tvContent.setOnClickListener(null);
					if(msg.flags==1){
						holder.tvContent.setTextColor(Color.BLACK);
						holder.tvContent.setText(getMsgContext(msg.getMsg()+"\n"+"(提示: 已经接受邀请。)"));
					}else{
						holder.tvContent.setTextColor(Color.DKGRAY);
						holder.tvContent.setText(getMsgContext(msg.getMsg()+"\n"+"(提示: 已经拒绝邀请。)"));
					}
				}			
			}else{
				holder.tvContent.setTextColor(Color.RED);
				holder.tvContent.setText(getMsgContext("[系统信息]\n"+msg.msg));
				// The earlier listener of a recycled row is cleared first, so only records with
				// their own onClick get a click handler.
				holder.tvContent.setOnClickListener(null);
				if(msg.onClick!=null){
					holder.tvContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {							 
							msg.onClick.exec(ui_Chat_Base.this, v, msg);						
						}});
				}
			}
			
			// Rows that are still plain text get a long-press menu to copy the raw message or
			// delete it.
			if(istext){
				holder.tvContent.setOnLongClickListener(new View.OnLongClickListener(){			
					@Override
					public boolean onLongClick(View v) {
						if(item!=null){
							menulist = new String[]{"复制消息","删除"};
							Dialog dialog = new YxdAlertDialog.Builder(ui_Chat_Base.this)
								.setTitle(item.getTitle())
								.setItems(menulist,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dailog,int prwhich) {
										if(prwhich==0 ){//复制消息
											final ClipboardManager cmb =(ClipboardManager) getSystemService(ui_Chat_Base.CLIPBOARD_SERVICE);
											try{
												cmb.setText(msg.msg);											
											}catch(Exception ex){
												ex.printStackTrace();
											}											
										}else{
											// Removes by the captured record index rather than the
											// row position, and flags the message list to redraw.
											item.remove(index);
											CommonState.isMsgListChange=true;
											adapter.notifyDataSetChanged();
										}
									}}).create();dialog.show();
									return true; }
								return false;
							}});
			}
			return convertView;
		}
		
		private class ViewHolder { 
			public TextView tvSendTime;
			public TextView tvContent;
			public ImageView icon;
			public ImageView iv_failed;
			public ImageView soundplaying;
			public LinearLayout lay_sound;
			public ImageView img_chatcontent;
			public ProgressBar ip_progressBar;
			/**
			 * Holds the inflated layout id, compared in getView to decide whether a recycled row
			 * can be reused.
			 */
			public int flags; //布局Id
		}
		
		//长按删除消息
		private class MyDeleteMsgItem implements View.OnLongClickListener{
			private int index;			
			public MyDeleteMsgItem(int position){
				index = position;
			}	
			public boolean onLongClick(View v) {
				if(item!=null){
					menulist = new String[]{"删除"};
					Dialog dialog = new YxdAlertDialog.Builder(ui_Chat_Base.this)
						.setTitle(item.getTitle())
						.setItems(menulist,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dailog,int prwhich) {
								if(prwhich==0 ){
									item.remove(index);
									CommonState.isMsgListChange=true;
									adapter.notifyDataSetChanged();									
								}							
							}}).create();dialog.show();
							return true; }
				return false;
			}			
		}
	}
}
