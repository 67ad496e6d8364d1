package card;

/** The app's card scheduler (the field AppSettings keeps for it). */
public class CardScheduler {
}
