package app.deck;

import java.util.HashMap;

/**
 * A library quiz taken on this device: the library deck, the quiz user's name and the device.
 */
public class QuizResult {
	public int deckId;
	public String userName;
	public String deviceId;

	HashMap toMap() {
		HashMap map = new HashMap();
		map.put("deckId", deckId);
		map.put("userName", userName);
		map.put("deviceId", deviceId);
		return map;
	}
}
