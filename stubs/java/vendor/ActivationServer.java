// Stand-in for the vendor's activation API (activate.php at https://api.proxyvendor.example). It is
// the licence server, so it always refuses, in the form the app reads: "#error#noemail#" when no
// e-mail is given, else an expired trial. It answers over TLS only, with a certificate for that host
// that keytool makes at the first start, behind a proxy that takes CONNECT to that host. Run it alone
// with `java stubs/java/vendor/ActivationServer.java <port>`; the app reaches it through the JVM's
// proxy setting, -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>, and trusts it through tls.
package vendor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ActivationServer {
	public static final String HOST = "api.proxyvendor.example";
	private static SSLContext context = null;

	/** Holds the host's certificate and trusts it. */
	public final SSLContext tls;
	/** Where the proxy setting points. */
	public final ServerSocket proxy;
	/** The query of the last request that reached activate.php. */
	public volatile String lastQuery = null;
	private final HttpsServer api;

	private ActivationServer(int port) throws Exception {
		tls = context();
		api = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(tls));
		api.createContext("/activate.php", exchange -> {
			lastQuery = exchange.getRequestURI().getRawQuery();
			String email = parameter(lastQuery, "email");
			byte[] answer = (email.isEmpty() ? "#error#noemail#" : "#error#expired#").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		api.start();

		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				}
			} catch (IOException e) {
				// stopped
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public static ActivationServer start(int port) throws Exception {
		return new ActivationServer(port);
	}

	public void stop() throws IOException {
		proxy.close();
		api.stop(0);
	}

	/** Answers one CONNECT to the host with a tunnel to the API; any other request is refused. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), api.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; )
				head.append((char) b);
			OutputStream out = c.getOutputStream();
			if (!head.toString().startsWith("CONNECT " + HOST + ":443 ")) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread up = new Thread(() -> {
				try {
					in.transferTo(server.getOutputStream());
					server.shutdownOutput();
				} catch (IOException e) {
					// the tunnel is closed
				}
			});
			up.start();
			server.getInputStream().transferTo(out);
		} catch (IOException e) {
			// the tunnel is closed
		}
	}

	/** A key and self-signed certificate for the host, made once by keytool. */
	private static synchronized SSLContext context() throws Exception {
		if (context != null)
			return context;
		File dir = Files.createTempDirectory("activation").toFile();
		dir.deleteOnExit();
		File store = new File(dir, "api.p12");
		store.deleteOnExit();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api", "-keyalg", "EC", "-validity", "2",
				"-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "activation").inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "activation".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "activation".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	public static String parameter(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	public static void main(String[] args) throws Exception {
		ActivationServer server = start(Integer.parseInt(args[0]));
		System.out.println("activation stand-in: proxy on 127.0.0.1:" + server.proxy.getLocalPort());
	}
}
