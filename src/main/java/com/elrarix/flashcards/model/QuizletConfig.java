package com.elrarix.flashcards.model;

/**
 * The app's Quizlet API registration: its client id and the address Quizlet sends the login back
 * to (the manifest's flashcardslite://quizlet-auth filter opens QuizletLoginActivity with it).
 */
public class QuizletConfig {
	public static String getClientId() {
		return "flashcardslite";
	}

	public static String getRedirectUri() {
		return "flashcardslite://quizlet-auth";
	}
}
