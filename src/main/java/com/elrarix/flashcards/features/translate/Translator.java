package com.elrarix.flashcards.features.translate;

/** The UI translation in use: TranslationStore's current language (null when none is chosen). */
public class Translator {
    public static TranslationStore.Language getCurrent() {
        return TranslationStore.getCurrentLanguage();
    }
}
