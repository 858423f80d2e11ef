package testsupport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpc.MpClnt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.Socket;

import nortador.citydata.CityData;
import nortador.frame.base.MsgRequest;
import nortador.frame.base.MsgResponse;
import nortador.frame.cethet.MsgRequestType;
import nortador.frame.common.Base64;
import nortador.frame.common.PascalDateTime;
import nortador.frame.common.SessionHelper;

/**
 * The app on a second phone, as far as its MPC client goes: a process of its own (a JVM with the
 * native stand-in libmpcv6, which keeps its own session with the stand-in server) that connects,
 * logs in and then makes the MPC calls of the app's message tasks, one for each line it is sent:
 *   goods        publishes, or resends, its goods message 北京 -> 郑州 (UsrNewMsgCargoExecObj's call)
 *   change ID N  sets message ID to state N: 1 dealt, 2 deleted (UsrMsgChgExecObj's call)
 *   chat TO NICK TEXT  sends the chat text TEXT to user TO under the name NICK, as ui_Chat does
 *                (PtExecSendMsg's frame to the app server, after a login frame the first time)
 * Each reply of the stand-in server comes back as it is ({"code","text"} for a frame).
 */
public final class SecondApp {
	private final Process process;
	private final BufferedReader out;
	private final Writer in;
	/** the reply to its login */
	public final JSONObject login;

	public SecondApp(String user, String pwd) throws IOException {
		process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				SecondApp.class.getName(), user, pwd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		login = reply();
	}

	/** Sends one call and returns the server's reply. */
	public JSONObject call(String line) throws IOException {
		in.write(line + "\n");
		in.flush();
		return reply();
	}

	/** the next reply: a JSON line (the natives' start-up may print other lines) */
	private JSONObject reply() throws IOException {
		String line;
		while ((line = out.readLine()) != null)
			if (line.startsWith("{"))
				return JSON.parseObject(line);
		throw new IOException("the second app ended");
	}

	public void close() {
		process.destroy();
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		MpClnt.Connect("");
		out.println(MpClnt.UsrLogin(args[0], args[1], 0, 0, 0, 116.4074, 39.9042, 11, 2));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line, session = null;
		while ((line = in.readLine()) != null) {
			String[] a = line.split(" ", 4);
			if (a[0].equals("chat")) {
				if (session == null)
					session = JSON.parseObject(frame(args[0], Base64.StrToUnicodeBase64(args[1]), null,
							MsgRequestType.cs_User_Login.getIndex(), "{}").getString("text")).getString("session");
				out.println(frame(args[0], null, session, MsgRequestType.cs_User_SendMsg.getIndex(),
						a[2] + "\r\n" + a[1] + "\r\n0\r\n0\r\n" + Base64.StrToBase64(a[3], "GB2312")));
				continue;
			}
			out.println(a[0].equals("goods")
					? MpClnt.JniUsrMsgNewF(1101, CityData.getEncodeID(110100), CityData.getEncodeID(410100), "", "", "设备", 20, 0, 0, 0, 0,
							"吨", 0, "", "9.6", 0, 0, "平板车", 1, "明天装车", "13000000022", 0, 0)
					: MpClnt.UsrMsgChg(Long.parseLong(a[1]), "", Integer.parseInt(a[2])));
		}
	}

	/**
	 * One request to the app server as the app sends it (MsgRequest), with the password or else the
	 * session's token; the reply's code and text.
	 */
	private static JSONObject frame(String user, String pass, String session, int type, String param) throws Exception {
		MsgRequest r = new MsgRequest();
		r.Time = (int) PascalDateTime.encodeToUnix(System.currentTimeMillis());
		r.User = user;
		r.Pass = pass;
		r.ToKen = SessionHelper.CalSessionByte(r.Time, session);
		r.RequestType = type;
		r.RequestParam = param;
		try (Socket s = new Socket("127.0.0.1", 7890)) {
			s.getOutputStream().write(r.getBytes());
			MsgResponse response = new MsgResponse();
			response.Load(s.getInputStream());
			JSONObject reply = new JSONObject();
			reply.put("code", response.ResultCode);
			reply.put("text", response.ResultContent);
			return reply;
		}
	}
}
