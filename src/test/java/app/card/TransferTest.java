package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.Screens;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.base.AppPieces;
import app.settings.AppSettings;
import app.settings.AppUtils;

/** Import, export and backup, from the deck list as a person taps. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	static Deck2 deck(String name, String... sides) {
		Deck2 deck = AppSettings.getInstance().addDeck(name, null);
		for (int i = 0; i < sides.length; i += 2) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(sides[i], 0);
			card.setFieldValue(sides[i + 1], 1);
			deck.insertCard(card, true);
		}
		AppSettings.getInstance().saveAll();
		return deck;
	}

	/** The deck's "Edit Deck" screen, opened as the deck list opens it for a deck tapped in Edit mode. */
	static Activity edit(Activity decks, Deck2 deck) throws Exception {
		AppSettings state = AppSettings.getInstance();
		state.setDefaultDeck(deck);
		table.ScreenDef screen = (table.ScreenDef) state.getSettingItems().get("Edit Deck");
		screen.setTitle(deck.getName());
		AppUtils.getInstance().setScreenArgs(screen, state.getEditContext());
		AppUtils.getInstance().openScreen(decks, com.elrarix.flashcards.activity.ScreenActivity.class);
		return Launcher.follow(decks);
	}

	static Activity tap(Activity screen, String label) throws Exception {
		Screens.tap(screen, label);
		return Launcher.follow(screen);
	}

	@Test
	@Config(instrumentedPackages = "fresh.local")
	public void exportsDecksToLocalStorageAndImportsThemBack() throws Exception {
		Activity decks = Launcher.launch();
		Deck2 capitals = deck("Capitals", "France", "Paris", "Peru", "Lima");
		deck("Verbs", "perro", "dog", "gato", "cat");
		Activity editDeck = edit(decks, capitals);
		System.out.println("EDIT " + Screens.texts(editDeck));
		Activity export = tap(editDeck, "Export / Share");
		System.out.println("EXPORT " + Screens.texts(export));
		Activity localExport = tap(export, "Local Storage");
		System.out.println("LOCALEXPORT " + Screens.texts(localExport));
		Activity pick = tap(localExport, "Select Decks to Export");
		System.out.println("PICK " + pick + Screens.texts(pick));
		Screens.tap(pick, "Select All");
		System.out.println("PICK2 " + Screens.texts(pick));
		Screens.tap(pick, "Export  2");
		Launcher.follow(pick);
		System.out.println("PICK3 " + Screens.texts(pick));
		System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		for (File f : new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "").listFiles()) System.out.println("FILE " + f);
		pick.finish(); localExport.finish(); export.finish(); editDeck.finish();
		Activity add = Launcher.follow(decks);
		AppPieces.find(decks.getWindow().getDecorView(), v -> "Add".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
		add = Launcher.follow(decks);
		Activity local = tap(add, "Local Storage");
		System.out.println("LOCAL " + local + Screens.texts(local));
		Screens.tap(local, "Verbs");
		System.out.println("LOCAL2 " + Screens.texts(local));
		Screens.tap(local, "Download  1");
		Launcher.follow(local);
		System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		for (Deck2 d : (ArrayList<Deck2>) AppSettings.getInstance().getAllDecks()) { d.loadCards(); System.out.println("DECK " + d.getName() + " " + d.getCards().size() + " " + d.getDeckCode()); }
	}
	void unused() throws Exception {
		Activity decks = null;
		AppPieces.find(decks.getWindow().getDecorView(), v -> "Add".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
		Activity add = Launcher.follow(decks);
		System.out.println("ADD " + Screens.texts(add));
		Activity local = tap(add, "Local Storage");
		System.out.println("LOCAL " + local + Screens.texts(local));
	}
}
