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

import nortador.citydata.CityData;

/**
 * The app on a second phone, as far as its MPC client goes: a process of its own (a JVM with the
 * native stand-in libmpcv6, which keeps its own session with the stand-in server) that connects,
 * logs in and then makes the MPC calls of the app's message tasks, one for each line it is sent:
 *   goods        publishes, or resends, its goods message 北京 -> 郑州 (UsrNewMsgCargoExecObj's call)
 *   change ID N  sets message ID to state N: 1 dealt, 2 deleted (UsrMsgChgExecObj's call)
 * Each reply of the stand-in server comes back as it is.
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

	public static void main(String[] args) throws IOException {
		PrintStream out = new PrintStream(System.out, true, "UTF-8");
		MpClnt.Connect("");
		out.println(MpClnt.UsrLogin(args[0], args[1], 0, 0, 0, 116.4074, 39.9042, 11, 2));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] a = line.split(" ");
			out.println(a[0].equals("goods")
					? MpClnt.JniUsrMsgNewF(1101, CityData.getEncodeID(110100), CityData.getEncodeID(410100), "", "", "设备", 20, 0, 0, 0, 0,
							"吨", 0, "", "9.6", 0, 0, "平板车", 1, "明天装车", "13000000022", 0, 0)
					: MpClnt.UsrMsgChg(Long.parseLong(a[1]), "", Integer.parseInt(a[2])));
		}
	}
}
