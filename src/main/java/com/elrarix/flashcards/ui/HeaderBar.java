package com.elrarix.flashcards.ui;

import android.app.Activity;

import app.base.FooterView;
import com.elrarix.flashcards.listener.ActionListener;

/**
 * The title bar of the library group screens: a FooterView that reports its buttons to an
 * ActionListener.
 */
public class HeaderBar extends FooterView {
	public HeaderBar(Activity activity, String title, boolean isHeader, int leftButton, int rightButton, ActionListener listener) {
		super(activity, title, isHeader, leftButton, rightButton, listener::onAction);
	}
}
