package app.card;

public class Preferences {
}
