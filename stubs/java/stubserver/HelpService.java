package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the app server's help service (/api/Help): GetVideos lists the training videos that
 * the vendor keeps as the file /flashcards.example/Videos.txt, one "number TAB title TAB url" a line;
 * and its /api/ImageSearch: the kept pictures (files ending .jpg, .png or .gif, standing for the web's
 * pictures) whose file name holds every word of searchText, listed as their https URLs under "urlArray".
 */
class HelpService implements ReplacementServer.Service {
	private final ReplacementServer server;

	HelpService(ReplacementServer server) {
		this.server = server;
	}

	public byte[] serve(ReplacementServer.Request request) {
		if (request.path.equals("/flashcards.example/api/ImageSearch")) {
			JSONArray urls = new JSONArray();
			for (String path : new TreeSet<String>(server.files.keySet()))
				if (path.matches("(?i).*\\.(jpg|png|gif)") && Arrays.stream(request.param("searchText").toLowerCase().split("\\s+")).allMatch(path.substring(path.lastIndexOf('/')).toLowerCase()::contains))
					urls.add("https:/" + path);
			JSONObject reply = new JSONObject();
			reply.put("urlArray", urls);
			return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		}
		if (!request.path.equals("/flashcards.example/api/Help"))
			return null;
		JSONObject body = (JSONObject) JSONValue.parse(request.text());
		if (!"GetVideos".equals(body.get("Action")))
			throw new ReplacementServer.Status(400, "Unknown action");
		JSONArray videos = new JSONArray();
		String list = server.get("/flashcards.example/Videos.txt");
		for (String line : list == null ? new String[0] : list.split("\r?\n")) {
			String[] fields = line.split("\t");
			if (fields.length < 3)
				continue;
			JSONObject video = new JSONObject();
			video.put("Number", Integer.valueOf(fields[0]));
			video.put("Title", fields[1]);
			video.put("Url", fields[2]);
			videos.add(video);
		}
		JSONObject reply = new JSONObject();
		reply.put("Action", "GetVideos");
		reply.put("VideoArray", videos);
		return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
	}
}
