/*
 * Wraps one blocking TCP connection to a fixed host and port. connect opens the socket and caches
 * its streams, send writes and flushes bytes, and the receive methods poll the input stream until
 * the buffer fills, the peer goes quiet, or a time budget runs out. connect must succeed before
 * send or receive, which throw while no open socket exists. The timeOut field is shared by
 * setTimeOut and the receive overloads, and maxRecvDataSize picks the buffer size for
 * receive(MsgStream).
 */
package nortador.frame.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

import nortador.frame.base.MsgStream;

/**
 * TCP IP socket comunication
 * 
 * @see Socket
 * 
 */
public class YxdTcpClient {
	private static final String TAG = "YxdTcpClient";
	/**
	 * Default buffer size for receive(), 65536 bytes; one receive call never returns more than
	 * this.
	 */
	private static final int receiveMaxSize = 65535 + 1;
	/**
	 * Values below 1 make receive(MsgStream) use the default 65536-byte buffer; values above 65536
	 * raise the per-read socket timeout from 600 to 1000 ms.
	 */
	public int maxRecvDataSize = 0;
	private Socket clientSocket;
	private OutputStream out;
	private InputStream in;
	private Date sendTime;
	/**
	 * Overall time budget in ms for receive() and receive(MsgStream), and the SO_TIMEOUT applied
	 * by setTimeOut.
	 */
	private int timeOut/* ms */ = 60000;
	/**
	 * Read only by the next connect call.
	 */
	private int connectionTimeout/* ms */ = 10000;
	public String RemoteAddr = "";
	public int RemotePort = 0;
	private long clientID = -1;

	public YxdTcpClient(String remoteAddr, int remotePort) {
		this.RemoteAddr = remoteAddr;
		this.RemotePort = remotePort;
	}

	@Override
	protected void finalize() {
		// Releases the streams and socket if the object is garbage-collected without close having
		// been called.
		close();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void setTimeOut(int tm) {
		this.timeOut = tm;
		if (clientSocket != null) {
			try {
				if (clientSocket.isClosed() == false) {
					// receive(int, int) later replaces this with its own 600 or 1000 ms read
					// timeout.
					this.clientSocket.setSoTimeout(tm);
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	public void setConnectionTimeout(int tm) {
		this.connectionTimeout = tm;
	}

	public boolean connect() {
		boolean result = false;
		try {
			// A connected socket is torn down first, so calling connect again reconnects.
			if (this.clientSocket != null && this.clientSocket.isConnected()) {
				out.close();
				in.close();
				clientSocket.close();
				clientSocket = null;
			}
			long starttime = System.currentTimeMillis();
			SocketAddress socAddress = new InetSocketAddress(RemoteAddr,
					RemotePort);
			this.clientSocket = new Socket();
			// Blocks for up to connectionTimeout ms; a failure or timeout surfaces as an
			// IOException caught below, leaving clientSocket unconnected.
			this.clientSocket.connect(socAddress, this.connectionTimeout);
			while (!clientSocket.isConnected()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (Math.abs(starttime - (new Date()).getTime()) > connectionTimeout)
					break;
			}
			System.err.println("connect result : " + clientSocket.isConnected()
					+ " - " + RemoteAddr + ":" + RemotePort);
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.d(TAG, ex.getMessage());
		}
		// Success requires both streams; if fetching them fails, the socket is closed and false is
		// returned.
		if (this.clientSocket != null && this.clientSocket.isConnected()) {
			try {
				this.out = this.clientSocket.getOutputStream();
				this.in = this.clientSocket.getInputStream();
				result = true;
			} catch (IOException e) {
				try {
					this.clientSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			// Clearing the fields makes send and receive throw "socket closed!" until a later
			// connect succeeds.
			this.clientSocket = null;
			this.out = null;
			this.in = null;
		}
		return result;
	}

	public void send(String sendString, String charset) throws Exception {
		byte[] datas = sendString.getBytes(charset);
		send(datas);
	}

	public void send(byte[] datas) throws Exception {
		if (this.clientSocket == null || this.clientSocket.isClosed()) {
			throw new Exception("socket closed!");
		}
		out.write(datas);
		out.flush();
		// Set only after write and flush return, so it records the last completed send.
		sendTime = new Date(System.currentTimeMillis());
	}

	public String receive(String charset) throws Exception {
		byte[] receiveData = receive();
		String sData;
		if (receiveData == null)
			return null;
		else {
			sData = new String(receiveData, charset);
			// trim also strips leading and trailing spaces and control characters; null means
			// nothing arrived before the timeout.
			return sData.trim();
		}
	}

	/**
	 * Appends what arrives to avOut and returns the byte count, or 0 when avOut is null, nothing
	 * arrived, or receiving threw (the exception is only printed).
	 */
	public int receive(MsgStream avOut) {
		if (avOut != null) {
			byte[] data = null;
			try {
				if (this.maxRecvDataSize < 1)
					data = receive();
				else
					data = receive(this.maxRecvDataSize, this.timeOut);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data != null && data.length != 0) {
				avOut.Write(data, data.length);
				return data.length;
			}
		}
		return 0;
	}

	public byte[] receive(int len, int timeOut) throws Exception {
		if (this.clientSocket == null || this.clientSocket.isClosed()) {
			throw new Exception("socket closed!");
		}
		long starttime = System.currentTimeMillis();
		byte[] bufIn = new byte[len];
		int lenAct = 0;
		byte[] result = null;

		if (this.maxRecvDataSize > 65536) {
			this.clientSocket.setSoTimeout(1000);
		} else {
			this.clientSocket.setSoTimeout(600);
		}

		// j counts idle rounds (zero-byte reads or read timeouts) since the last data; k counts
		// every round.
		int j = 0;
		int k = 0;
		// Rounds allowed with no data at all; for example, timeOut 60000 gives 30000 / 100 = 300.
		int maxK = (timeOut / 2) / 100;
		while (lenAct < len) {
			k++;
			try {
				// Appends after the bytes already read, asking only for the space left.
				int x = in.read(bufIn, lenAct, len - lenAct);
				if (x == 0)
					j++;// tcp会接收到空字节点。
				else if (x < 0)
					break;
				else {
					lenAct += x;
					if (lenAct == len)
						break;
					else
						j = 0;
				}
			} catch (SocketTimeoutException e) {
				j++;
			}

			if (lenAct == 0)
				Thread.sleep(80);
			else
				Thread.sleep(30);
			// Stops when nothing has arrived after maxK rounds, or when data has arrived and then
			// three idle rounds in a row follow (j reaches 3).
			if ((lenAct == 0 && k > maxK) || (j > 2 && lenAct > 0)) {
				break;
			}
			// abs turns the negative start-minus-now difference into elapsed ms.
			if (Math.abs(starttime - System.currentTimeMillis()) >= timeOut
					|| this.clientSocket.isClosed()) {
				break;
			}
		}
		// Returns only the bytes received, or null if none; a partly filled buffer is returned
		// without error.
		if (lenAct > 0) {
			result = new byte[lenAct];
			System.arraycopy(bufIn, 0, result, 0, lenAct);
		}
		return result;
	}

	public byte[] receive() throws Exception {
		return receive(receiveMaxSize, this.timeOut);
	}

	public Date getSendTime() {
		return sendTime;
	}

	/**
	 * The fields keep their references, but the closed socket makes send and receive throw
	 * afterward.
	 */
	public void close() {
		try {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
			if (clientSocket != null)
				clientSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public long getClientID() {
		return this.clientID;
	}

	public void setClientID(long clientID) {
		if (this != null)
			this.clientID = clientID;
	}

	public InputStream getInputStream() {
		return this.in;
	}

	public OutputStream getOutputStream() {
		return this.out;
	}

	/**
	 * Half-closes the connection: later reads see end of stream while sending still works.
	 */
	public void shutdownInput() {
		try {
			this.clientSocket.shutdownInput();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Signals end of stream to the peer while reading stays possible.
	 */
	public void shutdownOutput() {
		try {
			this.clientSocket.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
