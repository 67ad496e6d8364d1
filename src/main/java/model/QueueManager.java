package model;

/** The app's study queue manager (the field AppSettings keeps for it). */
public class QueueManager {
}
