package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the app server's help service (/api/Help): GetVideos lists the training videos that
 * the vendor keeps as the file /flashcards.example/Videos.txt, one "number TAB title TAB url" a line.
 */
class HelpService implements ReplacementServer.Service {
	private final ReplacementServer server;

	HelpService(ReplacementServer server) {
		this.server = server;
	}

	public byte[] serve(ReplacementServer.Request request) {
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
