/*
 * Shows the chat conversation list through YxdChatInfoList and keeps it in step with PtChatData.
 * On create it stores the listener PtChatData.onChange held and installs its own, which redraws
 * when CommonState.isMsgListChange is set. onRestart installs it again, and onDestroy puts the
 * stored listener back and saves the chat data. notifyDataSetChanged redraws and clears the flag,
 * so each change causes one redraw.
 */
package nortador.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MRes;
import nortador.frame.config.CommonState;
import nortador.ui.YxdActivity;

public class ui_MsgView extends YxdActivity {
	private YxdChatInfoList chatlist = null;
	private INotifyEvent onLastMsgChange;

	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_msgview");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PtChatData.onChange = onLastMsgChange;
		if (PtChatData.chat != null) {
			PtChatData.chat.SaveToFile(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.chatlist != null && CommonState.isMsgListChange) {
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (this.chatlist != null && CommonState.isMsgListChange) {
			this.notifyDataSetChanged();
		}
		PtChatData.onChange = onChange;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YxdEmojiManage.getInstace(this).ParseData();
		this.chatlist = new YxdChatInfoList(this, (ListView) MRes.findViewById(this, "listview"),
				MRes.layout(this, "lst_chatinfo_item"));
		this.chatlist.show();

		View btnSearsh = MRes.findViewById(this, "btnSearsh");
		if (btnSearsh != null) {
			btnSearsh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ui_MsgView.this.findUser(null);
				}
			});
		}

		// Unread friend messages mark the friend list as changed.
		if (PtFirendList.getUnread())
			CommonState.isFriendChange = true;

		this.onLastMsgChange = PtChatData.onChange;
		PtChatData.onChange = onChange;
	}

	public void findUser(String user) {
		Intent intent = new Intent(this, ui_AddFriend.class);
		// A null or empty user opens the screen with no "user" extra.
		if (!TextUtils.isEmpty(user))
			intent.putExtra("user", user);
		startActivity(intent);
	}

	public void add(PtChatData.UserMsgRec item, int index) {
		if (this.chatlist != null) {
			this.chatlist.add(item, index);
			this.notifyDataSetChanged();
		}
	}

	private INotifyEvent onChange = new INotifyEvent() {
		@Override
		public void exec(Object sender) {
			if (CommonState.isMsgListChange) {
				notifyDataSetChanged();
			}
		}
	};

	public void notifyDataSetChanged() {
		if (this.chatlist != null) {
			this.chatlist.invalid();
			CommonState.isMsgListChange = false;
		}
	}
}
