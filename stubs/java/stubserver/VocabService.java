/*
 * Answers each POST to the vocab endpoint from the kept Content.json, read again on every request
 * so that a later put takes effect; when that file is absent every array is empty. serve is
 * synchronized, so Feedback entries reach the shared feedback list one at a time.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for the vocab server's content service (POST /vocab-server.example/api/Vocab). The
 * vendor's published content is the kept file /vocab-server.example/Content.json: {"VocabArray",
 * "CharArray", "SentcArray": entries with an ISO "ModifiedDate", "WordListArray": word lists with
 * "Id" and "Text"}. GetUpdates answers the entries changed since the date sent and the word lists
 * not installed; GetWordLists and GetListText answer the word lists; Feedback keeps what was sent.
 */
public class VocabService implements ReplacementServer.Service {
	private final ReplacementServer server;
	public final List<Object> feedback = new ArrayList<Object>();

	public VocabService(ReplacementServer server) {
		this.server = server;
	}

	public synchronized byte[] serve(ReplacementServer.Request request) {
		if (!request.path.equals("/vocab-server.example/api/Vocab") || !request.method.equals("POST"))
			return null;
		Map<String, Object> in = (Map<String, Object>) JSONValue.parse(request.text());
		String text = server.get("/vocab-server.example/Content.json");
		Map<String, Object> content = (Map<String, Object>) JSONValue.parse(text == null ? "{}" : text);
		List<Map<String, Object>> lists = (List<Map<String, Object>>) content.getOrDefault("WordListArray", new ArrayList<Object>());
		String action = (String) in.get("Action");
		JSONObject out = new JSONObject();
		out.put("Action", action);
		if ("Feedback".equals(action))
			feedback.add(in.get("Feedback"));
		else if ("GetUpdates".equals(action)) {
			long since = in.get("LastSyncServerDate") == null ? 0 : ((Number) in.get("LastSyncServerDate")).longValue();
			List<String> installed = Arrays.asList(String.valueOf(in.get("InstalledWordListIdList")).split(","));
			List<Object> newLists = new ArrayList<Object>();
			for (Map<String, Object> list : lists)
				if (!installed.contains(String.valueOf(list.get("Id"))))
					newLists.add(list);
			boolean changed = false;
			if (newLists.isEmpty() || !Boolean.TRUE.equals(in.get("OnlyIfNoWordListUpdate")))
				for (String key : new String[] {"VocabArray", "CharArray", "SentcArray"}) {
					List<Object> entries = new ArrayList<Object>();
					for (Map<String, Object> entry : (List<Map<String, Object>>) content.getOrDefault(key, new ArrayList<Object>()))
						if (Instant.parse((String) entry.get("ModifiedDate")).toEpochMilli() > since)
							entries.add(entry);
					out.put(key, entries);
					changed |= !entries.isEmpty();
				}
			out.put("WordListArray", newLists);
			out.put("HasWordListUpdate", !newLists.isEmpty());
			out.put("HasUpdate", changed || !newLists.isEmpty());
			out.put("CurrentServerDate", System.currentTimeMillis());
		} else if ("GetWordLists".equals(action) || "GetListText".equals(action)) {
			List<Object> answer = new ArrayList<Object>();
			for (Map<String, Object> list : lists)
				if (action.equals("GetWordLists") || String.valueOf(list.get("Id")).equals(String.valueOf(in.get("WordListId"))))
					answer.add(list);
			out.put("WordListArray", answer);
		} else
			throw new ReplacementServer.Status(400, "Unknown action " + action);
		return out.toJSONString().getBytes(StandardCharsets.UTF_8);
	}
}
