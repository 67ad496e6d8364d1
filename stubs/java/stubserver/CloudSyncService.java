package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for the app server's sync service (POST /flashcards.example/api/Sync) and the vocab
 * server's account and study-record service (POST /vocab-server.example/api/Tocfl): accounts with
 * their tokens, and each account's decks with their cards. A SyncDeck request stores the cards a
 * device sent and answers with what other devices changed or deleted since that device's last sync
 * of the deck. A password reset is "mailed" as the kept file /mail/EMAIL.
 */
public class CloudSyncService implements ReplacementServer.Service {
	private static class Account {
		String email, password, tempPassword;
		final Map<Long, Deck> decks = new HashMap<Long, Deck>();
		final Map<String, List<Object>> records = new HashMap<String, List<Object>>();
	}

	private static class Deck {
		long id;
		String name;
		final Map<Long, Map<String, Object>> cards = new HashMap<Long, Map<String, Object>>();
		final Map<Long, Long> deleted = new HashMap<Long, Long>();
		/** The sequence number each token had seen at its last sync of this deck. */
		final Map<String, Long> seen = new HashMap<String, Long>();
	}

	private final ReplacementServer server;
	/** Accounts by "host email"; tokens by their text. */
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private long sequence;

	public CloudSyncService(ReplacementServer server) {
		this.server = server;
	}

	public synchronized byte[] serve(ReplacementServer.Request request) {
		String host = request.path.startsWith("/flashcards.example/api/Sync") ? "flashcards.example"
			: request.path.startsWith("/vocab-server.example/api/Tocfl") ? "vocab-server.example" : null;
		if (host == null || !request.method.equals("POST"))
			return null;
		Map<String, Object> in = (Map<String, Object>) JSONValue.parse(request.text());
		String action = (String) in.get("Action");
		JSONObject out = new JSONObject();
		out.put("Action", action);
		String error = null;
		Account account = tokens.get(in.get("Token"));
		String email = (String) in.get("Email");
		Account named = email == null ? null : accounts.get(host + " " + email.toLowerCase());

		if (action.equals("CreateAccount")) {
			if (named != null)
				error = "An account with this email address already exists.";
			else {
				named = new Account();
				named.email = email;
				named.password = (String) in.get("Password");
				accounts.put(host + " " + email.toLowerCase(), named);
				out.put("Token", newToken(named));
			}
		} else if (action.equals("Login")) {
			if (named == null || !named.password.equals(in.get("Password")))
				error = "Incorrect email or password.";
			else
				out.put("Token", newToken(named));
		} else if (action.equals("Forgot")) {
			// The reply is the same whether or not the address is known; the mail goes only to a known one.
			if (named != null) {
				named.tempPassword = UUID.randomUUID().toString().substring(0, 8);
				server.put("/mail/" + email, "Your temporary password: " + named.tempPassword);
			}
		} else if (action.equals("LoginWithTemp")) {
			if (named == null || named.tempPassword == null || !named.tempPassword.equals(in.get("TempPassword")))
				error = "Incorrect email or temporary password.";
			else {
				named.password = (String) in.get("NewPassword");
				named.tempPassword = null;
				out.put("Token", newToken(named));
			}
		} else if (account == null)
			error = "Please sign in again.";
		else if (action.equals("UpdateEmail") || action.equals("UpdatePassword") || action.equals("DeleteAccount")) {
			if (!action.equals("DeleteAccount") && !account.password.equals(in.get("Password")))
				error = "Incorrect password.";
			else if (action.equals("UpdateEmail") && accounts.containsKey(host + " " + ((String) in.get("NewEmail")).toLowerCase()))
				error = "An account with this email address already exists.";
			else if (action.equals("UpdateEmail")) {
				accounts.remove(host + " " + account.email.toLowerCase());
				account.email = (String) in.get("NewEmail");
				accounts.put(host + " " + account.email.toLowerCase(), account);
				out.put("Token", in.get("Token"));
			} else if (action.equals("UpdatePassword"))
				account.password = (String) in.get("NewPassword");
			else {
				accounts.remove(host + " " + account.email.toLowerCase());
				tokens.values().removeIf(a -> a == account);
			}
		} else if (action.equals("GetServerDeckInfo")) {
			List<Object> decks = new ArrayList<Object>();
			for (Deck deck : account.decks.values())
				decks.add(map("DeckId", deck.id, "Name", deck.name));
			out.put("DeckArray", decks);
		} else if (action.equals("DeleteDecks")) {
			for (Object id : (List<Object>) in.get("DeckIdList"))
				account.decks.remove(((Number) id).longValue());
		} else if (action.equals("SyncDeck"))
			syncDeck(account, (String) in.get("Token"), in, out);
		else if (action.startsWith("Upload"))
			// The vocab study records, kept by kind.
			account.records.computeIfAbsent(action, k -> new ArrayList<Object>()).addAll((List<Object>) in.get("CardArray"));
		else
			throw new ReplacementServer.Status(400, "Unknown action " + action);
		if (error != null)
			out.put("ErrorMsg", error);
		return out.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	private String newToken(Account account) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, account);
		return token;
	}

	private static JSONObject map(Object... pairs) {
		JSONObject map = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	private static boolean changedByOther(Map<String, Object> card, String group, long seen, String token) {
		return card.containsKey("Seq" + group) && (Long) card.get("Seq" + group) > seen && !token.equals(card.get("From" + group));
	}

	/**
	 * Keeps the cards sent (a card without a CloudID gets one, answered in AssignedArray), takes a card
	 * the device had seen and no longer lists as deleted by it, and answers the cards and deletions
	 * other devices made since this token's last sync of the deck.
	 */
	private void syncDeck(Account account, String token, Map<String, Object> in, JSONObject out) {
		long id = ((Number) in.get("DeckId")).longValue();
		Deck deck = account.decks.get(id);
		if (deck == null) {
			deck = new Deck();
			deck.id = id != 0 ? id : ++sequence;
			deck.name = (String) in.get("Name");
			account.decks.put(deck.id, deck);
		}
		long seen = deck.seen.getOrDefault(token, 0L);
		List<Object> listed = (List<Object>) in.get("CloudIdList");
		for (Long cloudId : new ArrayList<Long>(deck.cards.keySet()))
			if (listed != null && (Long) deck.cards.get(cloudId).get("Seq") <= seen && !listed.contains(cloudId)) {
				deck.cards.remove(cloudId);
				deck.deleted.put(cloudId, ++sequence);
			}
		List<Object> assigned = new ArrayList<Object>();
		for (Map<String, Object> card : (List<Map<String, Object>>) in.get("CardArray")) {
			Number cloudId = (Number) card.get("CloudID");
			if (cloudId == null || cloudId.longValue() == 0) {
				cloudId = ++sequence;
				assigned.add(map("CardID", card.get("CardID"), "CloudID", cloudId));
			}
			// A card another device deleted stays deleted.
			if (deck.deleted.containsKey(cloudId.longValue()))
				continue;
			// Each group (1: text and notes, 2: the numeric blob with the statistics) keeps who sent it last.
			// A group another device changed since this one last synced keeps that change (a conflict goes
			// to the cloud's copy, which the reply brings back).
			Map<String, Object> kept = deck.cards.computeIfAbsent(cloudId.longValue(), k -> new HashMap<String, Object>());
			for (String key : new String[] {"SideText", "MediaNotes", "NumericBlob"})
				if (card.containsKey(key) && !changedByOther(kept, key.equals("NumericBlob") ? "2" : "1", seen, token)) {
					String group = key.equals("NumericBlob") ? "2" : "1";
					kept.put(key, card.get(key));
					kept.put("Seq" + group, ++sequence);
					kept.put("From" + group, token);
				}
			kept.put("Seq", sequence);
		}
		List<Object> cards = new ArrayList<Object>();
		for (Map.Entry<Long, Map<String, Object>> card : deck.cards.entrySet())
			if (changedByOther(card.getValue(), "1", seen, token) || changedByOther(card.getValue(), "2", seen, token))
				cards.add(map("CloudID", card.getKey(), "SideText", card.getValue().get("SideText"),
					"MediaNotes", card.getValue().get("MediaNotes"), "NumericBlob", card.getValue().get("NumericBlob")));
		List<Object> deleted = new ArrayList<Object>();
		for (Map.Entry<Long, Long> gone : deck.deleted.entrySet())
			if (gone.getValue() > seen)
				deleted.add(gone.getKey());
		deck.seen.put(token, sequence);
		out.put("DeckId", deck.id);
		out.put("Name", deck.name);
		out.put("CardArray", cards);
		out.put("AssignedArray", assigned);
		out.put("DeletedIdList", deleted);
	}
}
