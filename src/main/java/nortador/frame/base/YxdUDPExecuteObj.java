/*
 * Sends and receives datagrams over one DatagramSocket connected to the configured address and
 * port. Prepare runs before sendRequest; it fills defaults through checkRemote, opens the socket
 * with timeout and connects it. send and receive then use that socket, and close releases it. An
 * I/O failure in either one closes the socket. send reopens it through Prepare, while receive
 * returns 0 until Prepare runs again.
 */
package nortador.frame.base;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class YxdUDPExecuteObj extends YxdNetExecuteObj 
{

	private DatagramSocket dSocket=null;
	private String RemoteAddr=null;
	private int RemotePort=0;
	
	@Override
	public String getRemoteAddr() 
	{
		return RemoteAddr;
	}
	@Override
	public void setRemoteAddr(String value) 
	{
		RemoteAddr = value;		
	}
	@Override
	public int getRemotePort() 
	{
		return RemotePort;
	}

	@Override
	public void setRemotePort(int value) 
	{
		RemotePort=value;		
	}
	
	
    @Override
	protected boolean Prepare()
	{
		boolean isOK = checkRemote();
		if (!isOK)
		{
			return false;
		}
		SocketAddress socAddress=new InetSocketAddress(RemoteAddr, RemotePort);
		try{
		   dSocket = new DatagramSocket();
		   dSocket.setSoTimeout(this.timeout);
		   // Connecting a datagram socket only fixes its peer and sends nothing, so isConnected
		   // shows that binding, not whether the server can be reached.
		   dSocket.connect(socAddress);
		  
		}catch(SocketException e)
		{e.printStackTrace();if (dSocket!=null) dSocket.close();dSocket=null;return false;}
		
		isOK=dSocket.isConnected();
		if (!isOK) ErrorMessage = EConnectionMsg;
		return isOK;
	}
	
	public boolean send(byte[] msg)
	{
	 boolean isOK=false;
	 if (this.dSocket!=null)
	 {	
	  InetAddress local = null;
	  try {
	    local = InetAddress.getByName(RemoteAddr); 
       }catch (UnknownHostException e) 
        {e.printStackTrace();return false;} 
	 	 
	  int msg_len=msg==null?0:msg.length;
	  DatagramPacket dPacket = new DatagramPacket(msg, msg_len,local,RemotePort); 
	    
	  try {
	  if (this.dSocket.isClosed())
	  { if(!Prepare()) return false;}
	  
	  this.dSocket.send(dPacket);
	  isOK=true;
	  }catch(IOException e){e.printStackTrace();dSocket.close();}
	 }
	 return isOK;
	}
	
	public boolean send(String msg)
	{return send(msg.getBytes());}
	
	public int receive(MsgStream avOut)
	{
	  
	  int rb=0;
	  if (this.dSocket!=null && !dSocket.isClosed() && avOut!=null)
	  {
	   // One call reads at most 4096 bytes, and DatagramSocket drops the rest of a longer
	   // datagram. The result is the byte count, or 0 when the socket is missing or closed, avOut
	   // is null, or the read fails.
	   byte[] msg=new byte[4096];
	   DatagramPacket dPacket = new DatagramPacket(msg,msg.length); 
	   try{
		  this.dSocket.setSoTimeout(this.timeout);
		  this.dSocket.receive(dPacket);
		  
		  if (dPacket.getLength()!=0)
		   avOut.Write(dPacket.getData(),dPacket.getLength());
		  
		  rb=dPacket.getLength();
	   }
	   catch (Exception e) {
		   // A receive timeout also lands here, so a timeout closes the socket as well.
		   dSocket.close();
		   Log.e(getClass().getName(), 
		     	String.format("udp receive error. %s, %s", e.getClass().getName(), e.getMessage()));
		} 	  	  
	  }
	  return rb;
	}
	
	public void close()
	{
	    if (this.dSocket!=null)
	    	this.dSocket.close();
	}

}
