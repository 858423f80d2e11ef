package nortador.frame.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The UDP server on a free port of this machine, fed by a plain datagram socket. */
@RunWith(RobolectricTestRunner.class)
public class YxdUdpServerTest {

	@Test
	public void listenerGetsEachDatagramAloneAndTheStoppedServerFreesItsPort() throws Exception {
		DatagramSocket probe = new DatagramSocket();
		int port = probe.getLocalPort();
		probe.close();
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		YxdUdpServer server = new YxdUdpServer(port);
		server.receiveEvnet = new YxdUdpServer.OnUdpReceiveEvent() {
			@Override
			public void receive(Object sender, byte[] msg) {
				got.add(new String(msg));
			}
		};
		Thread thread = new Thread(server);
		thread.start();
		DatagramSocket client = new DatagramSocket();
		InetSocketAddress to = new InetSocketAddress("127.0.0.1", port);
		// the server binds on its own thread: send until it listens
		for (int i = 0; i < 100 && got.isEmpty(); i++) {
			client.send(new DatagramPacket("a longer message".getBytes(), 16, to));
			Thread.sleep(50);
		}
		got.clear();
		client.send(new DatagramPacket("short".getBytes(), 5, to));
		for (int i = 0; i < 100 && got.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals("short", got.get(0));
		// the loop ends at the next datagram
		server.setLife(false);
		client.send(new DatagramPacket("last".getBytes(), 4, to));
		thread.join(5000);
		client.close();
		assertFalse(thread.isAlive());
		new DatagramSocket(port).close();
	}
}
