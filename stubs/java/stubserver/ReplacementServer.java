package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Stand-in for every server the app calls (its own servers, Quizlet, Cram, the cloud drives, speech,
 * translation, ...): one JDK HTTP server, reached through the app's "ReplacementServer" setting, which
 * sends https://HOST/path to http://127.0.0.1:PORT/HOST/path. Each service (a class of this package,
 * listed in the constructor) does its endpoints' work from what the app sent before and from the files
 * the server keeps. The files are what another party would have put there: given by a test (put) or by
 * a run (the folder DATA, read as DATA/HOST/path), and what the app uploads. A GET of a kept file
 * returns it, a PUT keeps its body, a DELETE removes it. Every request is recorded. Anything else gets 404.
 * Run: java -cp target/classes stubserver.ReplacementServer PORT [DATA folder]
 */
public class ReplacementServer {
	/** One request as the app sent it. */
	public static class Request {
		public String method;
		public String path;
		public String query;
		public Map<String, String> headers = new HashMap<String, String>();
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** A parameter of the query or of a form body, decoded; null when absent. */
		public String param(String name) {
			for (String text : new String[] {query, text()})
				if (text != null)
					for (String pair : text.split("&"))
						if (pair.startsWith(name + "="))
							return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			return null;
		}

		/** A header by its name in lower case; null when absent. */
		public String header(String name) {
			return headers.get(name.toLowerCase());
		}
	}

	/** One service's work: the reply to a request that is its own, or null when it is not. */
	public interface Service {
		byte[] serve(Request request) throws Exception;
	}

	/** Thrown by a service to answer with an error status. */
	public static class Status extends RuntimeException {
		public final int code;

		public Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** The kept files by path ("/HOST/path"). */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final List<Service> services = new ArrayList<Service>();
	private final HttpServer server;

	public ReplacementServer(int port, File dataDir) throws IOException {
		if (dataDir != null)
			try (Stream<Path> paths = Files.walk(dataDir.toPath())) {
				for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator)
					files.put("/" + dataDir.toPath().relativize(path).toString().replace(File.separatorChar, '/'), Files.readAllBytes(path));
			}
		// Google Translate before the drive service, which takes the rest of www.googleapis.com.
		services.add(new LookupService(this));
		services.add(new HelpService(this));
		services.add(new DriveService(this));
		services.add(new DeckServerService(this));
		services.add(new CloudSyncService(this));
		services.add(new VocabService(this));
		services.add(new QuizletCramService(this));
		services.add(new LibraryService(this));
		services.add(new PaidDeckService(this));
		services.add(new PollyService(this));
		services.add(new TranslationService(this));
		services.add(new FeedbackInboxService(this));
		services.add(new StoreService());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The value for the app's ReplacementServer setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Keeps text as the file at path ("/HOST/path"): what another party would have put there. */
	public void put(String path, String text) {
		files.put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The kept file at path as text, or null. */
	public String get(String path) {
		byte[] data = files.get(path);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** The last request whose path starts with prefix, or null. */
	public Request last(String prefix) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--)
				if (requests.get(i).path.startsWith(prefix))
					return requests.get(i);
		}
		return null;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		request.query = exchange.getRequestURI().getRawQuery();
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
			request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
		request.body = readAll(exchange.getRequestBody());
		requests.add(request);

		int status = 200;
		byte[] reply = null;
		try {
			for (Service service : services)
				if ((reply = service.serve(request)) != null)
					break;
			if (reply == null && request.method.equals("GET"))
				reply = files.get(request.path);
			if (reply == null && request.method.equals("PUT")) {
				files.put(request.path, request.body);
				reply = new byte[0];
			}
			if (reply == null && request.method.equals("DELETE") && files.remove(request.path) != null)
				reply = new byte[0];
		} catch (Status e) {
			status = e.code;
			reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.length > 0 && (reply[0] == '{' || reply[0] == '[') ? "application/json" : "application/octet-stream");
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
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
