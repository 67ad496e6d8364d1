package card;

/** The app's cache of loaded cards (the field AppSettings keeps for it). */
public class CardCache {
}
