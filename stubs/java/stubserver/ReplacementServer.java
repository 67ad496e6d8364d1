package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for every server the app calls (its own servers, Quizlet, Cram, the cloud drives, speech,
 * translation, ...): one JDK HTTP server, reached through the app's "ReplacementServer" setting, which
 * sends https://HOST/path to http://127.0.0.1:PORT/HOST/path. It keeps what the app sends: a PUT or POST
 * body is stored under its path and a later GET of that path returns it; DELETE removes it. An answer
 * given by a test (answer) or by a run (the file DATA/HOST/path) is returned for that path instead.
 * Every request is recorded. Anything else gets 404.
 * Run: java -cp target/classes stubserver.ReplacementServer PORT [DATA folder]
 */
public class ReplacementServer {
	/** One request as the app sent it. */
	public static class Request {
		public String method;
		public String path;
		public String query;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;
	private final File dataDir;

	public ReplacementServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The value for the app's ReplacementServer setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers method requests to path ("/HOST/path") with reply from now on. */
	public void answer(String method, String path, String reply) {
		answers.put(method + " " + path, reply.getBytes(StandardCharsets.UTF_8));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		request.query = exchange.getRequestURI().getRawQuery();
		request.body = readAll(exchange.getRequestBody());
		requests.add(request);

		byte[] reply = answers.get(request.method + " " + request.path);
		File file = dataDir == null ? null : new File(dataDir, request.path);
		if (reply == null && file != null && file.isFile())
			reply = Files.readAllBytes(file.toPath());
		if (reply == null && request.method.equals("GET"))
			reply = stored.get(request.path);
		if (reply == null && (request.method.equals("PUT") || request.method.equals("POST"))) {
			stored.put(request.path, request.body);
			reply = String.format("{\"path\":\"%s\",\"size\":%d}", request.path, request.body.length).getBytes(StandardCharsets.UTF_8);
		}
		if (reply == null && request.method.equals("DELETE") && stored.remove(request.path) != null)
			reply = new byte[0];
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.length > 0 && (reply[0] == '{' || reply[0] == '[') ? "application/json" : "application/octet-stream");
		exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		ReplacementServer server = new ReplacementServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("Replacement server at " + server.getUrl());
	}
}
