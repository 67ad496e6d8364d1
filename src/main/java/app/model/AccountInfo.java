package app.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A library account as the user-info reply gives it: its names, whether it has a private group,
 * its groups (GroupInfo) and the group id of each of its decks, by deck id.
 */
public class AccountInfo {
	public String username;
	public String name;
	public String email;
	public boolean hasPrivate;
	public ArrayList groups = new ArrayList();
	public HashMap deckGroups = new HashMap();
}
