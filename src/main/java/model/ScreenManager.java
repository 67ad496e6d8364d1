package model;

public class ScreenManager {
}
