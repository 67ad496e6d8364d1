package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stand-in for the vocab server's word lists (/api/Vocab, actions GetWordLists and GetListText). The
 * vendor keeps each list as the file /vocab-server.example/WordLists/ID.txt: a first line "deck id TAB
 * name TAB description", then the list's text (a word a line, "word TAB card numbers"; "# title" starts
 * a section). GetWordLists names every kept list; GetListText sends the one asked for with its text.
 */
class WordListService implements ReplacementServer.Service {
	private static final String FOLDER = "/vocab-server.example/WordLists/";
	private final ReplacementServer server;

	WordListService(ReplacementServer server) {
		this.server = server;
	}

	public byte[] serve(ReplacementServer.Request request) {
		if (!request.path.equals("/vocab-server.example/api/Vocab"))
			return null;
		JSONObject body = (JSONObject) JSONValue.parse(request.text());
		Object action = body.get("Action");
		if (!"GetWordLists".equals(action) && !"GetListText".equals(action))
			return null;
		ArrayList<String> paths = new ArrayList<String>();
		for (String path : server.files.keySet())
			if (path.startsWith(FOLDER) && path.endsWith(".txt"))
				paths.add(path);
		Collections.sort(paths);
		JSONArray lists = new JSONArray();
		for (String path : paths) {
			int id = Integer.parseInt(path.substring(FOLDER.length(), path.length() - 4));
			if ("GetListText".equals(action) && !String.valueOf(id).equals(String.valueOf(body.get("WordListId"))))
				continue;
			String file = server.get(path);
			int end = file.indexOf('\n');
			String[] head = (end < 0 ? file : file.substring(0, end)).trim().split("\t");
			JSONObject list = new JSONObject();
			list.put("Id", id);
			list.put("DeckId", Integer.valueOf(head[0]));
			list.put("Name", head[1]);
			list.put("Desc", head.length > 2 ? head[2] : null);
			list.put("SortOrder", lists.size());
			list.put("Active", true);
			if ("GetListText".equals(action))
				list.put("Text", end < 0 ? "" : file.substring(end + 1));
			lists.add(list);
		}
		if ("GetListText".equals(action) && lists.isEmpty())
			throw new ReplacementServer.Status(404, "No such word list");
		JSONObject reply = new JSONObject();
		reply.put("Action", action);
		reply.put("WordListArray", lists);
		return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
	}
}
