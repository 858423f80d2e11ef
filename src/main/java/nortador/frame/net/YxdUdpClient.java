/*
 * Sends datagrams to a configurable host and port and receives replies on the same DatagramSocket.
 * The constructor binds the socket to a local port equal to the remote port, with a 5 s timeout.
 * Changing the address or port through the setters closes the socket, and the next send opens a
 * replacement on an ephemeral port. If binding fails, the socket stays null and send and receive
 * do nothing.
 */
package nortador.frame.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP IP socket comunication
 * @see DatagramSocket
 *
 */
public class YxdUdpClient {
	
	public int RemotePort = 6000;
	public String RemoteAddr = "localhost";
	private DatagramSocket dSocket = null;
	
	public YxdUdpClient(String remoteAddr,int remotePort)
	{
		this.RemotePort = remotePort;
		this.RemoteAddr = remoteAddr;
		try {
			// Binds locally to the same number as the remote port.
			this.dSocket = new DatagramSocket(this.RemotePort);
		} catch (SocketException e) {
			e.printStackTrace();
			this.dSocket = null;
		}
		if (this.dSocket != null) {
			try {
				this.dSocket.setSoTimeout(5000);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void finalize()
	{
		try {
			if(this.dSocket!=null)
				this.dSocket.close();
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closing here means receive returns null until a send reopens the socket.
	 */
	public void setRemotePort(int port)
	{
		if(this.RemotePort != port)
		{
			if(this.dSocket != null)
				this.dSocket.close();
			this.RemotePort = port;
		}
	}
	public void setRemoteAddr(String addr)
	{
		// Null-safe comparison; only a real change closes the socket.
		if(this.RemoteAddr == null ? addr != null : this.RemoteAddr.equals(addr)==false)
		{
			if(this.dSocket != null)
				this.dSocket.close();
			this.RemoteAddr = addr;
		}
	}
	public int getRemotePort()
	{
		return this.RemotePort;
	}
	public String getRemoteAddr()
	{
		return this.RemoteAddr;
	}
	
	public boolean send(byte[] msg)
	{
		boolean result = false;
		DatagramPacket dPacket;
		InetAddress local;
		if(this.dSocket != null)
		{
			try {
				// Resolved again on every send, so a changed host name takes effect at once.
				local = InetAddress.getByName(this.RemoteAddr);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return result;
			}
			int msg_len = msg==null?0:msg.length;
			dPacket = new DatagramPacket(msg, msg_len, local, this.RemotePort);
	        try {
	        	// A reopened socket uses an ephemeral local port, so replies arrive there instead
	        	// of at the original port.
	        	if(dSocket.isClosed())
	        	{
	        		dSocket  = new DatagramSocket();
	        		try {
						dSocket.setSoTimeout(5000);
					} catch (SocketException e) {
						e.printStackTrace();
					}
	        	}
				dSocket.send(dPacket);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
				// A failed send closes the socket; the next send opens a fresh one.
				dSocket.close();
			}
		}
		return result;
	}
	
	public boolean send(String remoteAddr,int remotePort,byte[] msg)
	{
		// Sets the fields directly, unlike the setters, so the existing socket is kept.
		this.RemotePort = remotePort;
		this.RemoteAddr = remoteAddr;
		return send(msg);
	}
	
	public boolean send(String msg)
	{
		// Encodes with the platform default charset.
		return send(msg.getBytes());
	}
	
	public byte[] receive(int timeOut)
	{
		byte[] result = null;
		if (dSocket != null && dSocket.isClosed()==false) {
			// Datagrams longer than 4096 bytes are truncated to that size.
			byte[] buf = new byte[4096];
			DatagramPacket dPacket = new DatagramPacket(buf, buf.length);
			try {
				this.dSocket.setSoTimeout(timeOut);
				dSocket.receive(dPacket);
				// An empty datagram, a timeout, or any I/O error yields null.
				if (dPacket.getLength() != 0) {
					result = new byte[dPacket.getLength()];
					System.arraycopy(dPacket.getData(), 0, result, 0,
							result.length);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
