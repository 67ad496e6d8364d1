package app.base;

public class AudioHelper {
}
