package testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in back end (stubs/server/server.py) unless it already runs, and stops what
 * it started when the JVM ends. Its log goes to target/stand-in-server.log.
 */
public final class StandInServer {
	private static Process process;
	/** what the server started here has printed: a line for each request it got */
	private static final StringBuffer output = new StringBuffer();

	private StandInServer() {
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The lines the server has printed since it started (a line for each request: what it got). */
	public static String output() {
		return output.toString();
	}

	public static synchronized void ensure() {
		if (process != null || (listening(7890) && listening(7900)))
			return;
		File base = new File(System.getProperty("basedir", "."));
		try {
			final Process p = new ProcessBuilder("python3", "stubs/server/server.py").directory(base)
					.redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			final OutputStream log = new FileOutputStream(new File(System.getProperty("buildDir", "target"), "stand-in-server.log"), true);
			String line;
			while ((line = out.readLine()) != null) {
				log.write((line + "\n").getBytes("UTF-8"));
				if (line.contains("stand-in server ready"))
					break;
			}
			if (line == null)
				throw new IllegalStateException("the stand-in server did not start; see stand-in-server.log in the build directory");
			Thread drain = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String l;
						while ((l = out.readLine()) != null) {
							log.write((l + "\n").getBytes("UTF-8"));
							output.append(l).append('\n');
						}
					} catch (Exception e) {
					}
				}
			});
			drain.setDaemon(true);
			drain.start();
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					p.destroy();
				}
			}));
			process = p;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
