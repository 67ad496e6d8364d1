package base;

/** The app's audio player (the field AppSettings keeps for it). */
public class AudioPlayer {
}
