package app.deck;

/**
 * The library session that each library request carries: the signed-in account's token.
 */
public class CloudService {
	private static CloudService instance;

	public static CloudService getInstance() {
		if (instance == null)
			instance = new CloudService();
		return instance;
	}

	/** Null when signed out. */
	public String getUserToken() {
		return DeckRepository.getInstance().loginToken;
	}
}
