package com.elrarix.flashcards.data2;

import java.util.ArrayList;

/**
 * The reply to one line-protocol request: error is null on success; body holds the reply text
 * (CRLF lines, tab fields), members the names a member request returned.
 */
public class ServerResponse {
	public String error;
	public String body;
	public ArrayList<String> members = new ArrayList<String>();
}
