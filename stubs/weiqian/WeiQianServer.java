// Stand-in for the WeiQian ad server, an ad service these machines cannot reach; the tests start it.
// It answers /wqs2s/getad with the ads it is given, or an error when key or as is missing,
// answers 200 to any other path (the beacons), and keeps every request it saw.
package weiqian;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiQianServer {

	public final List<String> requests = new CopyOnWriteArrayList<String>();

	/** The JSON array of ads that /wqs2s/getad serves. */
	public volatile String ads = "[]";

	private final HttpServer server;

	public WeiQianServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(uri.toString());
		String body = "";
		if (uri.getPath().equals("/wqs2s/getad")) {
			String query = "&" + uri.getRawQuery();
			body = query.matches(".*&key=[^&]+.*") && query.matches(".*&as=[^&]+.*")
					? "{\"status\":\"ok\",\"ads\":" + ads + "}"
					: "{\"status\":\"error\",\"message\":\"key and as are required\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public void stop() {
		server.stop(0);
	}
}
