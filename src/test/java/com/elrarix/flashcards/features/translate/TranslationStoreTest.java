package com.elrarix.flashcards.features.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrarix.flashcards.Launcher;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;
import app.settings.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TranslationStoreTest {
	@Test
	public void languagesAndStringsSurviveTheirFilesAndDatesTellWhenToUpdate() throws Exception {
		Launcher.launch();
		AppUtils utils = AppUtils.getInstance();
		String dir = AppSettings.getInstance().getDataPath() + "Translations/";
		utils.makeDir(dir);
		// Nine tab fields per CRLF line; shorter lines and the empty tail are skipped.
		utils.writeBytes(utils.toBytes("3\tFrench\tFrançais\tfr\tann\t1\t0\t120\t150\r\n4\tshort\r\n"), dir + "Languages.txt");
		TranslationStore.loadLanguages();
		assertEquals(1, TranslationStore.languages.size());
		TranslationStore.Language fr = TranslationStore.findLanguage("fr");
		assertTrue(fr.id == 3 && fr.active && !fr.partial && fr.prodModDate == 120 && fr.pendModDate == 150);
		assertEquals("Français", fr.languageLocal);
		TranslationStore.saveLanguages();
		TranslationStore.loadLanguages();
		assertEquals(150, TranslationStore.findLanguage("fr").pendModDate);
		fr = TranslationStore.findLanguage("fr");

		// The mod-date line sets the file's date; a literal \n becomes a newline.
		TranslationStore.Translation hello = new TranslationStore.Translation();
		hello.english = "Hello\\nthere";
		hello.translation = "Bonjour\\nà vous";
		ArrayList<TranslationStore.Translation> list = new ArrayList<>();
		list.add(hello);
		TranslationStore.saveTranslations("fr", list, 100);
		assertTrue(TranslationStore.hasTranslationFile("fr"));
		TranslationStore.loadTranslations("fr");
		assertEquals(1, TranslationStore.translations.size());
		assertEquals("Bonjour\nà vous", TranslationStore.translations.get("Hello\nthere"));

		TranslationStore.setCurrentLanguage(fr);
		assertEquals("fr", utils.getPrefString("CurLanguageCode"));
		assertTrue(TranslationStore.hasUpdates()); // prod 120 > file 100
		TranslationStore.saveTranslations("fr", list, 120);
		TranslationStore.loadTranslations("fr");
		assertFalse(TranslationStore.hasUpdates()); // pending dates count only for translators
		TranslationStore.setTranslatorId("t1");
		assertTrue(TranslationStore.hasUpdates());
		TranslationStore.setTranslatorId(null);
		assertFalse(TranslationStore.hasUpdates());

		TranslationStore.loadTranslations("xx");
		assertTrue(TranslationStore.translations.isEmpty());
		TranslationStore.setCurrentLanguage(null);
		assertEquals(null, utils.getPrefString("CurLanguageCode"));
	}
}
