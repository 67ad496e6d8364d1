package app.base;

public class DeleteCounter {
}
