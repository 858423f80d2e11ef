/*
 * Exchanges one request over UDP: it sends the request bytes, receives into a MsgStream only if
 * the send succeeded, closes, then parses the buffer into the response.
 */
package nortador.frame;

import nortador.frame.base.MsgRequest;
import nortador.frame.base.MsgResponse;
import nortador.frame.base.MsgStream;
import nortador.frame.base.YxdUDPExecuteObj;

/**
 * 使用UDP交换信息类
 * @see YxdUDPExecuteObj
 *
 */
public abstract class PtUDPRequestObj extends YxdUDPExecuteObj {

	@Override
	protected boolean sendRequest(MsgRequest req, MsgResponse resp) throws Exception {
		MsgStream avOut = new MsgStream();
		try{
			if (this.send(req.getBytes())) {
				this.receive(avOut);
			}
		}finally{
			close();
		}

		avOut.position = 0;	// 从头开始读取
		resp.Load(avOut);

		return true;
	}

}
