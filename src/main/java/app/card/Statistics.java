package app.card;

/** The app's statistics, made on first use by AppSettings.getStatistics(). */
public class Statistics {
}
