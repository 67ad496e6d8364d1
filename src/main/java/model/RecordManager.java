package model;

/** The app's study record manager (the field AppSettings keeps for it). */
public class RecordManager {
}
