package data;

public class CardFormat {
}
