// Stand-in for the vendor's activation API (activate.php). It is the licence server, so it always
// refuses, in the form the app reads: "#error#noemail#" when no e-mail is given, else an expired
// trial. Run it alone with `java stubs/java/vendor/ActivationServer.java <port>`; the app reaches it
// through the JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package vendor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ActivationServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/activate.php", exchange -> {
			String email = parameter(exchange.getRequestURI().getRawQuery(), "email");
			byte[] answer = (email.isEmpty() ? "#error#noemail#" : "#error#expired#").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	private static String parameter(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("activation stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}
}
