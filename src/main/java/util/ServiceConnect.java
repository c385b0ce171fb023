/*
 * Sends a one-line command to a service on this machine at TCP port 26000 and returns the first
 * line of its reply.
 */
package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class ServiceConnect {
	static Logger logger = Logger.getLogger(ServiceConnect.class);

	/**
	 * Returns the reply line, null if the server closes without sending one, or text starting
	 * "ERROR - " when connecting or I/O fails; it never throws.
	 */
	public String SendCommand(String aCommand) {
		String response = null;
		PrintWriter out = null;
		Socket serverSocket = null;
		try {
			serverSocket = new Socket("localhost", 26000);
			logger.info("Connected to server");
			// Auto-flush makes println send the command at once, before the blocking readLine.
			out = new PrintWriter(serverSocket.getOutputStream(), true);
			out.println(aCommand);
			logger.info("Sent command - '" + aCommand + "'");
			BufferedReader in = null;
			in = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));
			response = in.readLine();
			logger.info("Received response = '" + response + "'");
			in.close();
			out.close();
			serverSocket.close();
		} catch (UnknownHostException e) {
			response = "ERROR - Don't know about host: 'localhost'. - " + e.getMessage();
			logger.error(response, e);
		} catch (IOException e) {
			response = "ERROR - Couldn't get I/O for the connection to host 'localhost'. - " + e.getMessage();
			logger.error(response, e);
		} finally {
			// Closes the socket on the error paths too; closing an already closed socket does
			// nothing.
			if (serverSocket != null) try { serverSocket.close(); } catch (IOException e) {}
		}
		return response;
	}
	
}
