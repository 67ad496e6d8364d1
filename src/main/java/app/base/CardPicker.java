package app.base;

public class CardPicker {
}
