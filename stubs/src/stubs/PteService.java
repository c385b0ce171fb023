/*
 * Stand-in for the test-environment service that util.ServiceConnect talks to on localhost:26000.
 * It reads one command line per connection and answers one line: REBOOT and PREPARE are logged,
 * UPDATE<path> is logged if the file exists, GETLOG<path> writes this service's log to that path.
 * Each answers "DONE"; anything else gets an "ERROR - ..." line. Nothing is rebooted or installed.
 *
 * Start: java -cp <class path> stubs.PteService [port, default 26000]
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PteService {
	public static final int PORT = 26000;
	private final List<String> log = new ArrayList<String>();

	/** Serves on a new thread until the returned socket is closed. */
	public static ServerSocket start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final PteService service = new PteService();
		new Thread("PteService") {
			public void run() {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
						PrintWriter out = new PrintWriter(s.getOutputStream(), true);
						String command = in.readLine();
						out.println(command == null ? "ERROR - no command" : service.answer(command));
					} catch (IOException e) {
						if (!server.isClosed()) e.printStackTrace();
					}
				}
			}
		}.start();
		return server;
	}

	String answer(String command) {
		log("Received '" + command + "'");
		String reply;
		if (command.equals("REBOOT")) {
			log("Would restart into the test environment now");
			reply = "DONE";
		} else if (command.equals("PREPARE")) {
			log("Test environment prepared for the next restart");
			reply = "DONE";
		} else if (command.startsWith("UPDATE")) {
			File setup = new File(command.substring(6));
			if (setup.isFile()) {
				log("Would install the update '" + setup + "' (" + setup.length() + " bytes)");
				reply = "DONE";
			} else {
				reply = "ERROR - update file not found: '" + setup + "'";
			}
		} else if (command.startsWith("GETLOG")) {
			reply = "DONE";
			try (Writer w = new FileWriter(command.substring(6))) {
				for (String line : log) {
					w.write(line + "\n");
				}
			} catch (IOException e) {
				reply = "ERROR - could not write the log: " + e.getMessage();
			}
		} else {
			reply = "ERROR - unknown command '" + command + "'";
		}
		log("Answered '" + reply + "'");
		return reply;
	}

	private void log(String line) {
		line = new Date() + " " + line;
		log.add(line);
		System.out.println(line);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("Test environment service stand-in listening on localhost:" + port);
	}
}
