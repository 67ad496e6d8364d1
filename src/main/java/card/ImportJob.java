package card;

/** A running deck import (the field AppSettings keeps for it). */
public class ImportJob {
}
