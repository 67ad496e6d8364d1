package widget;

/**
 * Type of an AppSettings field that nothing sets or calls yet.
 */
public interface ResultListener {
}
