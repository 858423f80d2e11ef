package nortador.frame.net;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * UDP IP socket comunication server.
 * @see Runnable
 *
 */
public class YxdUdpServer implements Runnable {
	
	public static interface OnUdpReceiveEvent
	{
		public void receive(Object sender,byte[] msg);
	}
	
	public int port = 6000; 
	public OnUdpReceiveEvent receiveEvnet = null;
	private byte[] msg = new byte[1024];
	private boolean life = true;
	
	public YxdUdpServer()
	{
		
	}
	public YxdUdpServer(int port)
	{
		this.port = port;
	}
	
	public boolean isLife() {
		return life;
	}
	public void setLife(boolean life) {
		this.life = life;
	}
	@Override
	public void run() {
		// One packet and one 1024-byte buffer are reused for every datagram. The listener gets a
		// copy of the datagram's own bytes.
		DatagramPacket dPacket = new DatagramPacket(msg, msg.length);
		try {
			DatagramSocket dSocket = new DatagramSocket(this.port);

			// life is checked only between receives. With no socket timeout, setLife(false) takes
			// effect after the next datagram arrives.
			while (life) {
				try {
					dSocket.receive(dPacket);
					byte[] buf = Arrays.copyOf(dPacket.getData(), dPacket.getLength());
					if(receiveEvnet!=null)
						receiveEvnet.receive(this, buf);
					Log.i("msg sever received",new String(buf));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			dSocket.close();
		} catch (SocketException e) {
			e.printStackTrace();
		}

	}
}
