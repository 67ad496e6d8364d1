package card;

/** The app's deck manager (the field AppSettings keeps for it). */
public class DeckManager {
}
