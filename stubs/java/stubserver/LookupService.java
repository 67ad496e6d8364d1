package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * Small working replacements of Google Translate (GET www.googleapis.com/language/translate/v2)
 * and WordNet's web search (GET wordnetweb.princeton.edu/perl/webwn). Translations come from the
 * word table a test gives, the kept file /www.googleapis.com/words/SOURCE-TARGET (lines "word TAB
 * translation"); a word it lacks comes back as it was sent, as Google does. The API key is taken
 * as sent (it must be there). Definitions come from the kept file /wordnetweb.princeton.edu/entries/WORD
 * (lines "part of speech TAB definition TAB example"), shown as WordNet's result list.
 */
public class LookupService implements ReplacementServer.Service {
	private final ReplacementServer server;

	public LookupService(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public byte[] serve(ReplacementServer.Request request) {
		if (request.path.equals("/www.googleapis.com/language/translate/v2")) {
			String key = request.param("key"), q = request.param("q");
			if (key == null || key.length() == 0 || q == null)
				throw new ReplacementServer.Status(400, "{\"error\":{\"code\":400},\"message\":\"Required parameter is missing.\"}");
			String table = server.get("/www.googleapis.com/words/" + request.param("source") + "-" + request.param("target"));
			String translated = q;
			for (String line : table == null ? new String[0] : table.split("\r?\n"))
				if (line.split("\t")[0].equalsIgnoreCase(q.trim()) && line.contains("\t"))
					translated = line.split("\t")[1];
			JSONObject translation = new JSONObject(), data = new JSONObject(), reply = new JSONObject();
			translation.put("translatedText", translated);
			ArrayList<JSONObject> translations = new ArrayList<JSONObject>();
			translations.add(translation);
			data.put("translations", translations);
			reply.put("data", data);
			return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		}
		if (request.path.equals("/wordnetweb.princeton.edu/perl/webwn")) {
			String word = String.valueOf(request.param("s")).trim().toLowerCase();
			String entries = server.get("/wordnetweb.princeton.edu/entries/" + word);
			StringBuilder page = new StringBuilder("<html><body><h3>WordNet Search</h3>");
			if (entries == null)
				page.append("<p>Your search did not return any results.</p>");
			else {
				page.append("<ul>");
				for (String line : entries.split("\r?\n"))
					if (line.contains("\t"))
						page.append("<li><a class=\"pos\"> ").append(line.split("\t")[0]).append(" </a><b>").append(word).append("</b> (")
								.append(line.split("\t")[1]).append(") <i>").append(line.split("\t", -1).length > 2 ? line.split("\t", -1)[2] : "").append("</i></li>");
				page.append("</ul>");
			}
			return page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
		}
		return null;
	}
}
