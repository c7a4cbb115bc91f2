package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the outside servers the game talks to, on 127.0.0.1 at a free port, started by
 * whoever runs the app or the tests: it keeps every request it is sent (ACRA's crash form among
 * them) and answers it.
 */
public class LocalServer implements HttpHandler {

	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + "\n" + body;
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final HttpServer server;

	private LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public static LocalServer start() throws IOException {
		return new LocalServer();
	}

	/** host:port */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://" + address() + path;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), readBody(exchange.getRequestBody()));
		requests.add(request);
		byte[] reply = answer(request).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private String answer(Request request) {
		return "OK";
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}
}
