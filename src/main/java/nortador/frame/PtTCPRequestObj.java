/*
 * Sends a request over the TCP client returned by getTcp and loads the reply into the response,
 * closing the client afterward even when send or Load throws.
 */
package nortador.frame;

import nortador.frame.base.MsgRequest;
import nortador.frame.base.MsgResponse;
import nortador.frame.base.YxdTCPExecuteObj;
import nortador.frame.net.YxdTcpClient;

public abstract class PtTCPRequestObj extends YxdTCPExecuteObj {
	/**
	 * 指定接收网络数据时最大包体的大小，避免异常数据包占用过多的内存空间。
	 * 如果指定为0或小于0，则使用 YxdTcpClient 的默认值
	 */
	public int maxRecvDataSize = 0;

	@Override
	protected boolean sendRequest(MsgRequest req, MsgResponse resp) throws Exception {
		YxdTcpClient tcp = getTcp();

		try{
			tcp.send(req.getBytes());

			if (maxRecvDataSize > 0) {
				tcp.maxRecvDataSize = maxRecvDataSize;
			}
			
			// TimeOut is scaled by 1000 before Load receives it.
			resp.Load(tcp, TimeOut * 1000);

		}finally{
			tcp.close();
		}
		return true;
	}


}
