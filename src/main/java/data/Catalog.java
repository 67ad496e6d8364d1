package data;

public class Catalog {
}
