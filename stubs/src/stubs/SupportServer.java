/*
 * Stand-in for the vendor's web server, on this machine only: it answers the support upload that
 * util.MultipartFileUpload posts to http://www.vendor.example/scripts/upload (run the program with
 * -Djdk.net.hosts.file=stubs/hosts so that name points here) with the parts it received, and the
 * credit order that ui.CreditsFrame posts to http://localhost/cgi-bin/order-credits, which it never
 * authorizes.
 *
 * Start (port 80 needs root): java -cp <class path> stubs.SupportServer [port, default 80]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SupportServer {
	public static final int PORT = 80;
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/scripts/upload", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				reply(ex, describeUpload(ex.getRequestHeaders().getFirst("Content-Type"), read(ex.getRequestBody())));
			}
		});
		server.createContext("/cgi-bin/order-credits", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String form = URLDecoder.decode(new String(read(ex.getRequestBody()), StandardCharsets.ISO_8859_1), "UTF-8");
				reply(ex, "declined: the order server stand-in gives no credit authorization (" + form + ")\n");
			}
		});
		server.start();
		return server;
	}

	/** Lists the parts of a multipart/form-data body: each name, then the text or the file's name and size. */
	static String describeUpload(String contentType, byte[] body) {
		if (contentType == null || !contentType.contains("boundary=")) {
			return "Received " + body.length + " bytes that are not multipart/form-data\n";
		}
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		// ISO-8859-1 keeps one char per byte, so lengths below are byte counts.
		String[] chunks = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
		StringBuilder out = new StringBuilder();
		int count = 0;
		for (String chunk : chunks) {
			int headerEnd = chunk.indexOf("\r\n\r\n");
			if (headerEnd < 0) continue;
			String headers = chunk.substring(0, headerEnd);
			String content = chunk.substring(headerEnd + 4, chunk.length() - (chunk.endsWith("\r\n") ? 2 : 0));
			Matcher name = NAME.matcher(headers);
			Matcher file = FILENAME.matcher(headers);
			out.append("Part '").append(name.find() ? name.group(1) : "").append("': ");
			if (file.find()) {
				out.append("file '").append(file.group(1)).append("', ").append(content.length()).append(" bytes\n");
			} else {
				out.append(content.length()).append(" bytes of text:\n")
					.append(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append('\n');
			}
			count++;
		}
		return "Received " + count + " part(s)\n" + out;
	}

	static void reply(HttpExchange ex, String text) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + text);
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] data = new byte[8192];
		int n;
		while ((n = in.read(data)) > 0) {
			b.write(data, 0, n);
		}
		return b.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("Support and order server stand-in listening on localhost:" + port);
	}
}
