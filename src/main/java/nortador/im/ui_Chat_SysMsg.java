/*
 * Shows system messages through the shared chat screen of ui_Chat_Base with its own layout; doSend
 * is empty, so sending from here does nothing.
 */
package nortador.im;

import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MRes;

public class ui_Chat_SysMsg extends ui_Chat_Base {

	// System messages are read-only, nothing is sent
	@Override
	protected void doSend(final PtChatData.MsgRec msgrec, INotifyEvent callback) {
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	protected void initUI() {
		super.initUI();
	}

	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_chat_sysmsg");
	}
}
