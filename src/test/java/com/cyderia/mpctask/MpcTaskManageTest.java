/*
 * Each test scripts error codes, starts one task through MpcTask and reads back the order of fn
 * names the local server received. The server thread and the test share calls, args and script
 * under the calls lock. setUp points MpcTaskManage at the server, waits for the first call that
 * setup causes and clears the record; tearDown closes the server, which ends the accept loop.
 */
package com.cyderia.mpctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpc.MpClnt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the task queue reacts to the network natives' error codes: -11 reconnects and retries,
 * -12 reconnects in part and retries, -13 drops the task, -21 replays the last login first.
 */
@RunWith(RobolectricTestRunner.class)
public class MpcTaskManageTest {
	/** A scripted MPC server: it records each call's fn and answers with the next scripted errcode (0 = success). */
	private ServerSocket server;
	private final List<String> calls = new ArrayList<String>();
	/** The args of each call, in the order of calls. */
	private final List<String> args = new ArrayList<String>();
	private final LinkedList<Integer> script = new LinkedList<Integer>();
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					// One request per connection: a single JSON line in, a single reply line out.
					try (Socket s = server.accept()) {
						String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
						String fn = JSONObject.parseObject(line).getString("fn");
						Integer code;
						synchronized (calls) {
							calls.add(fn);
							args.add(JSONObject.parseObject(line).getString("args"));
							// Connect and ConnectPart always succeed and leave the script alone,
							// so a scripted code is spent only on the task call itself; with the
							// script empty every call succeeds.
							code = fn.equals("Connect") || fn.equals("ConnectPart") || script.isEmpty() ? 0 : script.poll();
							calls.notifyAll();
						}
						String reply = code == 0 ? "{\"success\":1,\"server\":\"127.0.0.1\",\"loc_id\":4260096,\"msgloc\":4260096}"
								: "{\"success\":0,\"errcode\":" + code + ",\"errmsg\":\"x\"}";
						OutputStream out = s.getOutputStream();
						out.write((reply + "\n").getBytes("UTF-8"));
					} catch (Exception e) {
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
		context = RuntimeEnvironment.getApplication();
		// Port 0 let the system choose a free port; the task layer is pointed at it here.
		MpcTaskManage.customSvr = "127.0.0.1:" + server.getLocalPort();
		MpClnt.Connect(MpcTaskManage.customSvr);
		MpcTask.Init(context);
		waitFor(1);
		calls.clear();
		args.clear();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		MpClnt.Connect("");
	}

	/**
	 * Waits up to 10 s for at least n calls and returns a copy; asking for one more call than
	 * expected, as unreachableDropsTheTask does with 2, checks that nothing else arrived.
	 */
	private List<String> waitFor(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (calls) {
			while (calls.size() < n && System.currentTimeMillis() < end)
				calls.wait(100);
			Thread.sleep(300); // nothing more may follow
			return new ArrayList<String>(calls);
		}
	}

	/**
	 * The codes are queued before the task is sent, so the first UsrSetPos already meets them.
	 */
	private void setPos(Integer... codes) {
		synchronized (calls) {
			for (Integer c : codes)
				script.add(c);
		}
		MpcTask.UseSetPos(context, 0, 0, 0, 113.6, 34.7, 11, 2);
	}

	@Test
	public void needConnectReconnectsThenRetries() throws Exception {
		setPos(-11);
		assertEquals(java.util.Arrays.asList("UsrSetPos", "Connect", "UsrSetPos"), waitFor(3));
	}

	@Test
	public void needConnectRetriesASearchWithTheSameCities() throws Exception {
		synchronized (calls) {
			script.add(-11);
		}
		MpcTask.MsgFilteEx(context, 2, new int[] { 410100 }, new int[] { 110105 }, "", null);
		assertEquals(java.util.Arrays.asList("MsgCrossFilte", "Connect", "MsgCrossFilte"), waitFor(3));
		assertEquals(args.get(0), args.get(2));
		// The test expects city 410100 to be sent packed as (41 << 16) | (1 << 8), that is
		// 2,686,976 + 256 = 2,687,232, in the retried call as in the first.
		assertTrue(args.get(2), args.get(2).contains("[" + ((41 << 16) | (1 << 8)) + "]"));
	}

	@Test
	public void needConnectPartReconnectsInPartThenRetries() throws Exception {
		setPos(-12);
		assertEquals(java.util.Arrays.asList("UsrSetPos", "ConnectPart", "UsrSetPos"), waitFor(3));
	}

	@Test
	public void unreachableDropsTheTask() throws Exception {
		setPos(-13);
		assertEquals(java.util.Arrays.asList("UsrSetPos"), waitFor(2));
	}

	@Test
	public void needLoginReplaysTheLastLogin() throws Exception {
		MpcTask.UseLogin(context, MpcTaskManage.customSvr, "sj001", "pw", 0, 0, 0, 113.6, 34.7, 11, 2, null);
		// The login's own call stays in calls, which is why the later wait counts four.
		waitFor(1);
		setPos(-21);
		assertEquals(java.util.Arrays.asList("JniUsrLogin", "UsrSetPos", "JniUsrLogin", "UsrSetPos"), waitFor(4));
		// After the replayed login the task layer no longer reports that a login is needed.
		assertTrue(!MpcTask.isNeedLogin());
	}
}
