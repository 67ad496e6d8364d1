package com.elrarix.flashcards.listener;

/**
 * Receives the action code of a button pressed in a HeaderBar.
 */
public interface ActionListener {
	void onAction(int action);
}
