package data;

import java.util.ArrayList;
import java.util.HashMap;

import app.card.Deck2;

/**
 * The outcome of one request, to a server or to a cloud drive: error is null on success, and the
 * reply is in the field its kind calls for. Callers that run several steps share one object and
 * stop at the first error.
 */
public class HttpResponse {
	/** Error text shown to the user; null means the request succeeded. */
	public String error;
	/** Title for the error alert, where the service gives one. */
	public String errorTitle;
	/** HTTP status code of the reply (e.g. 403), 0 when there was no reply. */
	public int code;
	/** Reply as text: a web reply, a downloaded text file, a worksheet as tab-separated text. */
	public String body;
	/** Reply as bytes: a downloaded image, font or media file. */
	public byte[] data;
	/** Reply parsed from JSON. */
	public HashMap json;
	/** Reply headers by name, each with its list of values. */
	public HashMap headers;
	/** Files of a folder listing (CloudFile). */
	public ArrayList files;
	/** Name of the item this response stands for, e.g. a backup shown in a list. */
	public String name;
	/** Deck made by a download. */
	public Deck2 deck;
	/** Account details that a user-info request returned. */
	public Object account;
	/** Set by the worker thread once its step has finished; another thread waits on it. */
	public volatile boolean done;
}
