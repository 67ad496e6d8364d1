package com.elrarix.flashcards.features.tts;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import callback.ResultCallback;
import data.ImportTag;
import polly.PollyClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The voices a deck side can speak with and the audio made from them. A side's voice is kept in the
 * deck config as a type (0 none, 99 Android, 90 Amazon Polly, 91 and below 90 iSpeech), an id (the
 * Android voice or locale) and an extra (the Polly or iSpeech key), with a speed from -5 to +5.
 */
public class TtsHelper {
    private static final AppUtils util = AppUtils.getInstance();
    private static final String ISPEECH_URL = "https://api.ispeech.org/api/rest";

    /** Android 5 and later list single voices under each language. */
    public static boolean newAndroidUi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /** The Android voices by language, filled by loadAndroidVoices. */
    public static ArrayList voiceGroups = new ArrayList();
    private static final EngineHolder holder = new EngineHolder();
    private static boolean loaded;

    /** The Android engine shared by every voice item; set once it has started. */
    public static class EngineHolder {
        public TextToSpeech tts;
    }

    /** One language group of Android voices. */
    public static class VoiceGroup {
        public boolean enabled = true;
        public String title;
        public ArrayList items = new ArrayList();
    }

    /**
     * A voice choice: an Android locale (with its single voices), a Polly language (with its
     * voices) or an iSpeech voice.
     */
    public static class VoiceItem {
        public String title;
        public ArrayList voices = new ArrayList();
        public String sampleText;
        public EngineHolder holder = TtsHelper.holder;
        public Locale locale;
        public String iSpeechKey;

        /** An Android choice as the study screen reads it: engine|language|country|variant|voice|. */
        public String getId() {
            return locale != null ? "|" + locale.getLanguage() + "|" + locale.getCountry() + "|" + locale.getVariant() + "||" : iSpeechKey;
        }

        public String getKey() {
            return iSpeechKey;
        }
    }

    /** A single voice: an Android Voice or a Polly voice of one engine. */
    public static class PollyVoiceItem {
        public boolean downloaded = true;
        public String label;
        public String engine;
        public String voiceName;
        public Voice androidVoice;

        public String getId() {
            Locale locale = androidVoice != null ? androidVoice.getLocale() : null;
            return locale != null ? "|" + locale.getLanguage() + "|" + locale.getCountry() + "|" + locale.getVariant() + "|" + androidVoice.getName() + "|" : voiceName;
        }

        public String getKey() {
            return engine + " " + voiceName;
        }
    }

    /** One piece of spoken text and the pause, in seconds, after it. */
    public static class Utterance {
        public String utteranceId;
        public String text;
        public float delay;
        public boolean manual;
        public boolean lastInGroup;
    }

    // Polly voices: language, then engine and voice name pairs.
    private static final String[][] POLLY_VOICES = {
        {"English, US", "neural Joanna", "neural Matthew", "standard Joanna", "standard Joey"},
        {"English, British", "neural Amy", "neural Brian", "standard Emma"},
        {"Chinese, Mandarin", "neural Zhiyu", "standard Zhiyu"},
        {"Japanese", "neural Takumi", "standard Mizuki"},
        {"Korean", "neural Seoyeon"},
        {"French", "neural Lea", "standard Mathieu"},
        {"German", "neural Vicki", "standard Hans"},
        {"Spanish, European", "neural Lucia", "standard Enrique"},
        {"Spanish, US", "neural Lupe", "standard Miguel"},
        {"Italian", "neural Bianca", "standard Giorgio"},
        {"Portuguese, Brazilian", "neural Camila", "standard Ricardo"},
        {"Russian", "standard Tatyana", "standard Maxim"},
        {"Arabic", "standard Zeina"},
    };
    private static final String[][] ISPEECH_VOICES = {
        {"usenglishfemale", "English, US (female)"}, {"usenglishmale", "English, US (male)"},
        {"chchinesefemale", "Chinese (female)"}, {"jpjapanesefemale", "Japanese (female)"},
    };

    public static ArrayList getPollyVoices() {
        ArrayList list = new ArrayList();
        for (String[] language : POLLY_VOICES) {
            VoiceItem item = new VoiceItem();
            item.title = language[0];
            item.sampleText = "1 2 3";
            for (int i = 1; i < language.length; i++) {
                String[] parts = language[i].split(" ");
                PollyVoiceItem voice = new PollyVoiceItem();
                voice.engine = parts[0];
                voice.voiceName = parts[1];
                voice.label = parts[1] + (parts[0].equals("neural") ? " (Neural)" : "");
                item.voices.add(voice);
            }
            list.add(item);
        }
        return list;
    }

    public static ArrayList getISpeechVoices() {
        ArrayList list = new ArrayList();
        for (String[] voice : ISPEECH_VOICES) {
            VoiceItem item = new VoiceItem();
            item.iSpeechKey = voice[0];
            item.title = voice[1];
            list.add(item);
        }
        return list;
    }

    public static boolean isAvailable() {
        return loaded;
    }

    public static boolean hasAndroidVoices() {
        return loaded && voiceGroups.size() > 0;
    }

    /** Starts the Android engine once and lists its voices; the callback runs on the main thread either way. */
    public static void initialize(final ResultCallback callback) {
        loadAndroidVoices(callback);
    }

    public static void loadAndroidVoices(final ResultCallback callback) {
        if (holder.tts != null) {
            fillVoiceGroups();
            callback.onResult(null, null);
            return;
        }
        holder.tts = new TextToSpeech(AppSettings.getInstance().getApplication(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) fillVoiceGroups();
                util.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(null, null);
                    }
                });
            }
        });
    }

    // One group per language, one item per country of it, the item's voices its Android voices.
    private static void fillVoiceGroups() {
        HashMap<String, VoiceGroup> groups = new HashMap<String, VoiceGroup>();
        HashMap<String, VoiceItem> items = new HashMap<String, VoiceItem>();
        ArrayList<Locale> locales = new ArrayList<Locale>();
        try {
            if (newAndroidUi) for (Locale locale : holder.tts.getAvailableLanguages()) locales.add(locale);
        }
        catch (Exception e) {
            util.logError("TTS languages could not be listed.");
        }
        // The languages of the engine's voices count too, where the engine lists no languages.
        if (newAndroidUi && holder.tts.getVoices() != null)
            for (Voice voice : holder.tts.getVoices())
                if (!locales.contains(voice.getLocale())) locales.add(voice.getLocale());
        Collections.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(Locale a, Locale b) {
                return a.getDisplayName(Locale.US).compareTo(b.getDisplayName(Locale.US));
            }
        });
        voiceGroups.clear();
        for (Locale locale : locales) {
            String language = locale.getDisplayLanguage(Locale.US);
            VoiceGroup group = groups.get(language);
            if (group == null) {
                group = new VoiceGroup();
                group.title = language;
                groups.put(language, group);
                voiceGroups.add(group);
            }
            VoiceItem item = new VoiceItem();
            item.title = locale.getDisplayName(Locale.US);
            item.locale = locale;
            item.sampleText = "1 2 3";
            group.items.add(item);
            items.put(locale.toString(), item);
        }
        if (newAndroidUi && holder.tts.getVoices() != null) {
            for (Voice voice : holder.tts.getVoices()) {
                VoiceItem item = items.get(voice.getLocale().toString());
                if (item == null) continue;
                PollyVoiceItem entry = new PollyVoiceItem();
                entry.androidVoice = voice;
                entry.label = voice.getName();
                entry.downloaded = !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
                item.voices.add(entry);
            }
        }
        loaded = true;
    }

    /** Refreshes whether the voices of the item are installed, after a voice data download. */
    public static void updateStatus(VoiceItem item) {
        if (!newAndroidUi || holder.tts == null || holder.tts.getVoices() == null) return;
        for (PollyVoiceItem entry : (ArrayList<PollyVoiceItem>) item.voices) {
            for (Voice voice : holder.tts.getVoices()) {
                if (entry.androidVoice != null && voice.getName().equals(entry.androidVoice.getName())) {
                    entry.androidVoice = voice;
                    entry.downloaded = !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
                }
            }
        }
    }

    /** The id (Android) or key (Polly, iSpeech) of the side's voice, null when it has none. */
    public static String getSelectedVoice(Deck2 deck, int side) {
        int type = deck.getConfig().getVoiceTypes()[side];
        if (type == 0) return null;
        return type == 99 ? deck.getConfig().getVoiceIds()[side] : deck.getConfig().getVoiceExtras()[side];
    }

    /** The side's voice as shown, or null when it has none. */
    public static String getVoiceLabel(Deck2 deck, int side) {
        int type = deck.getConfig().getVoiceTypes()[side];
        String voice = getSelectedVoice(deck, side);
        if (type == 0 || voice == null) return null;
        if (type == 99) return getVoiceLabel(voice);
        if (type == 90) return util.translate("Amazon Polly") + ": " + voice.substring(voice.indexOf(' ') + 1);
        return "iSpeech: " + voice;
    }

    /** The title of an Android voice or locale id; the id itself while the voices are not loaded. */
    public static String getVoiceLabel(String voiceId) {
        if (voiceId == null) return util.translate("None");
        for (VoiceGroup group : (ArrayList<VoiceGroup>) voiceGroups) {
            for (VoiceItem item : (ArrayList<VoiceItem>) group.items) {
                if (item.getId().equals(voiceId)) return item.title;
                for (PollyVoiceItem voice : (ArrayList<PollyVoiceItem>) item.voices)
                    if (voice.getId().equals(voiceId)) return item.title + " " + voice.label;
            }
        }
        return voiceId;
    }

    public static String getVoiceName(Deck2 deck, int side) {
        String label = getVoiceLabel(deck, side);
        return label == null ? util.translate("None") : label;
    }

    /** A speed as shown, e.g. "+2", "0" or "-3". */
    public static String getVoiceSpeed(Deck2 deck, int side) {
        int speed = deck.getConfig().getSpeeds()[side];
        return String.format(Locale.US, "%s%d", speed > 0 ? "+" : "", speed);
    }

    /** The Android speech rate of a speed: 1.0 at 0, each step 15% faster or slower. */
    public static float speechRate(int speed) {
        return 1.0F + speed * 0.15F;
    }

    public static float toSpeechRate(int speed) { return speechRate(speed); }

    /** The Polly prosody rate in percent: 100 at 0, 10 per step. */
    public static int pollyRate(int speed) {
        return 100 + speed * 10;
    }

    /** The iSpeech speed, from -10 to 10. */
    public static int iSpeechRate(int speed) {
        return speed * 2;
    }

    /** The side spoken with a Chinese voice, or -1. */
    public static int findChineseSide(Deck2 deck) {
        for (int side = 0; side < deck.getSideCount(); side++) {
            String voice = getSelectedVoice(deck, side);
            if (voice != null) voice = voice.substring(voice.indexOf('|') + 1);
            if (voice != null && (voice.startsWith("zh") || voice.startsWith("cmn") || voice.endsWith("Zhiyu") || voice.startsWith("chchinese"))) return side;
        }
        return -1;
    }

    public static int findSourceIndex(Deck2 deck) { return findChineseSide(deck); }

    /**
     * Splits a side's text into what is spoken and the pauses between: "<pause 1.5>" tags, and the
     * deck's pauses after two spaces, a period and a new line. With the alternate text option only
     * the text inside [ ] (1) or { } (2) is spoken where there is some; text in parentheses can be
     * left out. Null when nothing is left to speak.
     */
    public static ArrayList splitText(String text, Deck2 deck, CardItem card) {
        if (text == null) return null;
        int alternate = deck.getOptions().getTtsAlternateText();
        if (alternate == 1 || alternate == 2) {
            Matcher m = Pattern.compile(alternate == 1 ? "\\[([^\\]]*)\\]" : "\\{([^}]*)\\}").matcher(text);
            StringBuilder inside = new StringBuilder();
            while (m.find()) inside.append(inside.length() > 0 ? " " : "").append(m.group(1));
            text = inside.length() > 0 ? inside.toString() : text.replaceAll(alternate == 1 ? "\\[|\\]" : "\\{|\\}", "");
        }
        if (deck.getOptions().isTtsIgnoreTextInParen()) text = text.replaceAll("\\([^)]*\\)|（[^）]*）", "");
        float twoSpace = deck.getOptions().getTtsPauseTwoSpace();
        float period = deck.getOptions().getTtsPausePeriod();
        float newline = deck.getOptions().getTtsPauseNewline();
        ArrayList list = new ArrayList();
        Matcher m = Pattern.compile("<pause(-twospace|-period|-newline)? ([0-9.]+)>|  +|(?<=\\.)\\s|\\r?\\n").matcher(text);
        int start = 0;
        float delay = 0;
        while (true) {
            boolean found = m.find();
            String piece = text.substring(start, found ? m.start() : text.length()).trim();
            if (piece.length() > 0) {
                Utterance u = new Utterance();
                u.text = piece;
                list.add(u);
            }
            if (!found) break;
            String tag = m.group();
            if (m.group(2) != null) {
                float value = (float) util.parseNumber(m.group(2));
                if (m.group(1) == null) delay = value;
                else if (m.group(1).equals("-twospace")) twoSpace = value;
                else if (m.group(1).equals("-period")) period = value;
                else newline = value;
            }
            else delay = tag.contains("\n") ? newline : tag.startsWith("  ") ? twoSpace : period;
            if (list.size() > 0) {
                Utterance last = (Utterance) list.get(list.size() - 1);
                last.delay = Math.max(last.delay, delay);
            }
            delay = 0;
            start = m.end();
        }
        // lastInGroup stays off: the study screen reads it as "advance the card when spoken", not as the end of the text.
        if (list.size() == 0) return null;
        return list;
    }

    /**
     * Makes the mp3 of every side with a Polly voice, for one card or (card null) every card of the
     * deck, stored as the card's "tts_" sound. Sides that already have their file are kept unless
     * overwrite. The status is 0 with a message at the first failure.
     */
    public static ImportTag downloadTts(Deck2 deck, CardItem card, boolean overwrite) {
        ImportTag result = new ImportTag(null, null, null, 0, 0);
        result.status = 1;
        ArrayList cards = new ArrayList();
        if (card != null) cards.add(card);
        else cards.addAll(deck.getCards());
        for (CardItem item : (ArrayList<CardItem>) cards) {
            for (int side = 0; side < deck.getSideCount(); side++) {
                if (deck.getConfig().getVoiceTypes()[side] != 90) continue;
                String text = item.getFieldText(side);
                String sound = item.getSoundName(side);
                if (text == null || text.length() == 0) continue;
                if (sound != null && !sound.startsWith("tts_")) continue;
                String path = sound != null ? item.getSoundPath(side, false) : null;
                if (sound != null && !overwrite && util.fileExists(path)) continue;
                String key = deck.getConfig().getVoiceExtras()[side];
                String name = String.format(Locale.US, "tts_%08x_%d.mp3", (key + text).hashCode(), side + 1);
                item.setSoundName(name, side);
                path = item.getSoundPath(side, false);
                StringBuilder spoken = new StringBuilder();
                ArrayList pieces = splitText(text, deck, item);
                if (pieces == null) {
                    item.setSoundName(sound, side);
                    continue;
                }
                for (Utterance u : (ArrayList<Utterance>) pieces) spoken.append(u.text).append(' ');
                if (!PollyClient.fetchSample(key.substring(0, key.indexOf(' ')), key.substring(key.indexOf(' ') + 1),
                        pollyRate(deck.getConfig().getSpeeds()[side]), spoken.toString().trim(), path)) {
                    item.setSoundName(sound, side);
                    result.status = 0;
                    result.message = "The sound could not be downloaded.";
                    return result;
                }
                item.saveData();
            }
        }
        return result;
    }

    /** Deletes the side's "tts_" sound files and clears them from the cards. */
    public static void deleteTtsFiles(Deck2 deck, int side) {
        for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
            String sound = card.getSoundName(side);
            if (sound == null || !sound.startsWith("tts_")) continue;
            util.deleteFile(card.getSoundPath(side, false));
            card.setSoundName(null, side);
            card.saveData();
        }
    }

    /** Fetches an iSpeech mp3 of the text into filePath; false when that failed. */
    public static boolean downloadISpeech(String voiceKey, int rate, String text, String filePath) {
        HashMap params = new HashMap();
        params.put("action", "convert");
        params.put("voice", voiceKey);
        params.put("speed", "" + rate);
        params.put("format", "mp3");
        params.put("text", text);
        data.HttpResponse response = util.httpGet(ISPEECH_URL + "?" + util.encodeParams(params));
        return response.error == null && response.data.length > 0 && util.writeFile(response.data, filePath) == null;
    }
}
