/*
 * Sends an add-to-cars reply for a user through IM, accepting when mode is 0 and declining
 * otherwise; an empty user sends nothing.
 */
package phb.data;

import android.text.TextUtils;

import nortador.frame.base.INotifyEvent;
import nortador.im.IM;

public class PtUserRespEvent {
	public static void RespAddToCars(String user,int mode,INotifyEvent notify){
		if(TextUtils.isEmpty(user)) return;
		PtUserRespEventManage.PtExecResqEventAddToCars req = new PtUserRespEventManage.PtExecResqEventAddToCars();
		req.user= user;
		req.accept = mode == 0;
		req.CallBack = notify;
		IM.getInstance().Execute(req, true);
	}
}
