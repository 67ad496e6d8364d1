package model;

public class CloudSettings {
}
