package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for the app's translation server (POST service.example/api/Translate). The languages
 * are the kept files /service.example/languages/CODE (a language's JSON as GetLanguages lists it:
 * Id, Language, LanguageLocal, LanguageCode, Translators, Active, Partial, ProdModLongDate,
 * PendModLongDate) and each one's strings the kept file /service.example/translations/CODE.txt
 * (lines "English TAB translation"), put there by the translators. GetLanguages lists the active
 * languages (all of them for a translator); GetTranslations gives the strings of a LanguageId.
 */
public class TranslationService implements ReplacementServer.Service {
	private final ReplacementServer server;

	public TranslationService(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public byte[] serve(ReplacementServer.Request request) {
		if (!request.path.equals("/service.example/api/Translate"))
			return null;
		JSONObject asked = (JSONObject) JSONValue.parse(request.text());
		TreeMap<String, JSONObject> languages = new TreeMap<String, JSONObject>();
		for (String path : server.files.keySet())
			if (path.startsWith("/service.example/languages/"))
				languages.put(path, (JSONObject) JSONValue.parse(server.get(path)));
		JSONObject reply = new JSONObject();
		reply.put("Action", asked.get("Action"));
		if ("GetLanguages".equals(asked.get("Action"))) {
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject language : languages.values())
				if (asked.get("TranslatorId") != null || Long.valueOf(1).equals(language.get("Active")))
					list.add(language);
			reply.put("LanguageArray", list);
		} else if ("GetTranslations".equals(asked.get("Action"))) {
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject language : languages.values())
				if (language.get("Id").equals(asked.get("LanguageId")) && server.get("/service.example/translations/" + language.get("LanguageCode") + ".txt") != null)
					for (String line : server.get("/service.example/translations/" + language.get("LanguageCode") + ".txt").split("\r?\n"))
						if (line.contains("\t")) {
							JSONObject translation = new JSONObject();
							translation.put("English", line.split("\t")[0]);
							translation.put("Translation", line.split("\t")[1]);
							list.add(translation);
						}
			reply.put("LanguageId", asked.get("LanguageId"));
			reply.put("TranslationArray", list);
		} else
			throw new ReplacementServer.Status(400, "Unknown action.");
		return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
	}
}
