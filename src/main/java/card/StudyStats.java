package card;

/** The app's study statistics (the field AppSettings keeps for it). */
public class StudyStats {
}
