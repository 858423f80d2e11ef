/*
 * Wraps the add-to-cars reply as an IM request whose parameter is JSON holding the user and v,
 * which is 1 to accept and 0 otherwise.
 */
package phb.data;

import nortador.frame.base.MsgRequest;
import nortador.im.IM;
import nortador.im.resp.PtExecResqEventBase;

public class PtUserRespEventManage {
	public static class PtExecResqEventAddToCars extends PtExecResqEventBase{
		@Override
		public void SetRequestValue(MsgRequest request) {
			super.SetRequestValue(request);
			request.RequestType = IM.cs_RespEvent_AddToCars; 
			String s = "{\"user\":\"%s\",\"v\":%d}";
			request.RequestParam = String.format(s, user,(accept)?1:0);
		}
	}
}
