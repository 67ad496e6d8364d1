package com.elrarix.flashcards.listener;

/**
 * Outcome of a login screen: exactly one of an error message and the authorization code is set.
 */
public interface LoginCallback {
	void onLoginResult(String error, String code);
}
