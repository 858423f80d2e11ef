/*
 * Probes a list of servers over UDP and reports the first one that answers. The synchronous speed
 * opens one socket per address and sends each the same encoded command-56 request. It then polls
 * the sockets in turn and parses the first long enough reply through ResponseStreamReader into a
 * YxdSocketSvcEntry holding the address, server name, delay and default port. The callback variant
 * runs the same probe on a SpeedTestRepThd and hands the entry, or null, to the listener. The
 * created sockets are closed before returning.
 */
package nortador.frame.net;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import nortador.frame.base.MsgBase;
import nortador.frame.base.MsgStream;
import nortador.frame.common.DateHelper;

public class YxdUdpSpeedTest {

	public static final int DefaultRemotePort = 8890;
	/**
	 * Default probe port, used when no port or a non-positive one is given.
	 */
	public static int gcSQPort = 6299;
	public static char gcFlagC2S = '2';
	public static byte gcCmd56 = 56;
	public static byte gcExtCmdGetMsgSrvInfo = 0;

	public static interface IUdpSpeedTestCallBack {
		public void speeded(Object contextObject,
				YxdUdpSpeedTest.YxdSocketSvcEntry entry);
	}

	/**
	 * Returns without starting a thread if there are no addresses or no callback; always probes
	 * gcSQPort.
	 */
	public static void speed(Context context,String[] ips, int timeout,
			IUdpSpeedTestCallBack callback) {
		if (ips == null || ips.length == 0 || callback == null)
			return;
		SpeedTestRepThd thd = new SpeedTestRepThd(context);;
		thd.ips = ips;
		thd.port = gcSQPort;
		thd.timeout = timeout;
		thd.callback = callback;
		thd.start();
	}

	public static YxdSocketSvcEntry speed(Context context,int port, String[] ips, int timeout) {
		int ipslen = ips == null ? 0 : ips.length;
		if (ips == null || ipslen == 0)
			return null;
		if (port <= 0)
			port = gcSQPort;
		DatagramSocket[] socket = new DatagramSocket[ipslen];
		try {
			// Later slots stay null and are skipped by the finally block.
			for (int i = 0; i < ipslen; i++) {
				try {
					socket[i] = new DatagramSocket();
					socket[i].setSoTimeout(timeout);
				} catch (SocketException e) {
					// stop creating sockets after the first failure
					break;
				}
			}
			YxdUdpSpeedTestHead56 request = new YxdUdpSpeedTestHead56();
			request.head = new YxdUdpSpeedTestReqHead();
			request.head.flags = gcFlagC2S;
			request.head.command = gcCmd56;
			request.extcmd = 0;

			MsgStream stream = new MsgStream();
			YxdUdpSpeedTest.RequestStreamWriter base = new RequestStreamWriter(
					request);
			// Encodes flags, command and extcmd, in that order, into stream.
			base.Save(stream);

			byte[] msg = stream.getBytes();
			// The first byte of the encoded request is replaced with 0x3e before sending.
			msg[0] = 0x3e;

			for (int i = 0; i < ipslen; i++) {
				try {
					InetAddress local = InetAddress.getByName(ips[i]);
					DatagramPacket dPacket = new DatagramPacket(msg,
							msg.length, local, port);
					try {
						socket[i].send(dPacket);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			// Delay is measured from here, after all requests have been sent.
			long time = System.currentTimeMillis();
			int k = 0;
			byte[] buffer = new byte[1024];
			YxdUdpSpeedTest.ResponseStreamReader reader=new ResponseStreamReader(null);
			// k counts closed sockets, failed reads and accepted replies, and polling ends once k
			// reaches the number of addresses; for example, three addresses that each time out
			// once end polling after one pass. A timeout of 0 or less skips polling entirely.
			while (timeout > 0 && k < ipslen) {
				try {
					Thread.sleep(10);
					for (int i = 0; i < ipslen; i++) {
						try {
							InetAddress local = InetAddress.getByName(ips[i]);
							// receive overwrites the address and port set here with the sender's.
							DatagramPacket dPacket = new DatagramPacket(buffer,
									buffer.length, local, port);
							if (!(socket[i].isClosed())) {
								// Blocks for up to timeout ms per socket; a timeout throws and is
								// counted below.
								socket[i].receive(dPacket);
							} else
								k++;
							// Shorter replies are ignored and not counted.
							if (dPacket.getLength() >= 47) {
								k++;
								byte[] buf = new byte[dPacket.getLength()];
								System.arraycopy(dPacket.getData(), 0, buf, 0,
										buf.length);
								stream.Clear();
								stream.Write(buf, buf.length);
								stream.position = 0;
								// Load always creates the response object, so the first reply of
								// this length yields the entry even if parsing stops early.
								reader.Load(stream);
								if (reader.response != null) {
									YxdSocketSvcEntry entry = new YxdSocketSvcEntry();
									// DateHelper derives the delay from the poll start time and
									// the current time.
									entry.delay = (int) DateHelper
											.getDateMillSecond(time,
													System.currentTimeMillis());
									entry.ip = ips[i];
									entry.name = reader.response.svrname;
									// The entry gets DefaultRemotePort, not the ports listed in
									// the reply.
									entry.addPort(DefaultRemotePort);
									entry.index = i;
									return entry;
								}
								break;
							}
						} catch (IOException e) {
							e.printStackTrace();
							k++;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Runs on every exit path; null slots from failed creation are skipped.
			for (int i = 0; i < ips.length; i++) {
				if (socket[i] != null)
					socket[i].close();
			}
		}
		return null;
	}

	/**
	 * Result of a probe: which address answered, its index in the input array, the server name,
	 * the delay and the known ports.
	 */
	public static class YxdSocketSvcEntry {
		public String ip;
		public String name;
		private ArrayList<Integer> ports;
		public int index;
		public int delay;

		public void addPort(int port) {
			// Created on first add, so an entry from speed holds only DefaultRemotePort.
			if (ports == null)
				ports = new ArrayList<Integer>(0);
			ports.add(port);
		}

		public void deletePort(int port) {
			if (ports != null) {
				for (int i = 0; i < ports.size(); i++) {
					// Removes only the first matching port.
					if (ports.get(i) == port) {
						ports.remove(i);
						break;
					}
				}
			}
		}

		public void remove(int index) {
			if (ports != null && index >= 0 && ports.size() > index)
				ports.remove(index);
		}

		/**
		 * Returns -1 for an out-of-range index or when no ports exist.
		 */
		public int getItem(int index) {
			if (ports != null && index >= 0 && ports.size() > index)
				return ports.get(index);
			else
				return -1;
		}

		public int length() {
			return ports == null ? 0 : ports.size();
		}
		
		public int getPort()
		{
			// Falls back to DefaultRemotePort when no ports exist or the first one is 0 or
			// negative.
			return ports ==null || ports.size()==0 || ports.get(0)<=0?DefaultRemotePort:ports.get(0);
		}
	}

	protected static class YxdUdpSpeedTestReqHead { // 请求包头 和申请包结构相同
		public char flags;
		public byte command;
	}

	protected static class YxdUdpSpeedTestRepHead {
		public YxdUdpSpeedTestReqHead request;
		public byte error;
	}

	protected static class YxdUdpSpeedTestReqInfo {
		public YxdUdpSpeedTestRepHead head;
		public String svrname;
		public int connections;
		public int portcount;

		public int[] ports = new int[3]; // 可连接的服务端口集合
	}

	protected static class YxdUdpSpeedTestHead56 {
		public YxdUdpSpeedTestReqHead head;
		public byte extcmd;
	}

	protected static final class RequestStreamWriter extends MsgBase {

		private YxdUdpSpeedTestHead56 request;

		public RequestStreamWriter(YxdUdpSpeedTestHead56 request) {
			super();
			this.request = request;
		}

		@Override
		public void Load(MsgStream avIn) {

		}

		@Override
		public void Save(MsgStream avOut) {
			// The field order here defines the request layout.
			WriteChar(avOut, request.head.flags);
			WriteByte(avOut, request.head.command);
			WriteByte(avOut, request.extcmd);
		}

	}

	protected static final class SpeedTestRepThd extends Thread {
		public String[] ips;
		public int port;
		public int timeout = 1000;
		public IUdpSpeedTestCallBack callback;
		private Context context;
		
		public SpeedTestRepThd(Context context)
		{
			super();
			this.context=context;
		}
		@Override
		public void run() {
			// Runs the blocking probe on this thread; the callback receives null when no server
			// replied.
			YxdSocketSvcEntry entry = YxdUdpSpeedTest.speed(context,port, ips,
					timeout);
			if (callback != null)
				callback.speeded(context,entry);
		}
	}

	protected static final class ResponseStreamReader extends MsgBase {
		protected YxdUdpSpeedTestReqInfo response;

		public ResponseStreamReader(YxdUdpSpeedTestReqInfo response) {
			super();
			this.response = response;
		}

		@Override
		public void Save(MsgStream avOut) {

		}

		
		@Override
		protected String ReadStr(MsgStream stream, int sLen)
				throws IOException {
			// Skips one byte before every string read, so each string in the reply is preceded by
			// one extra byte.
			ReadByte(stream);
			return super.ReadStr(stream, sLen);
		}

		@Override
		public void Load(MsgStream avIn) {
			try {
				if (this.response == null)
					response = new YxdUdpSpeedTestReqInfo();
				// Reuses any existing head and request objects, creating them only if absent.
				YxdUdpSpeedTestRepHead head = response.head;
				if (head == null)
					head = new YxdUdpSpeedTestRepHead();
				response.head = head;
				if (head.request == null)
					head.request = new YxdUdpSpeedTestReqHead();
				// Fields are read in reply order; if a read throws, the remaining fields keep
				// their previous values and the error is only printed.
				head.request.flags = ReadChar(avIn);
				head.request.command = ReadByte(avIn);
				head.error = ReadByte(avIn);
				response.svrname = ReadStr(avIn, 32).trim();
				response.connections = ReadInt(avIn);
				response.portcount = ReadByte(avIn);
				response.ports[0] = ReadWord(avIn);
				response.ports[1] = ReadWord(avIn);
				response.ports[2] = ReadWord(avIn);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
