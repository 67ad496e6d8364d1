/*
 * Runs on a worker thread that TtsActivity.playSample starts. It downloads an iSpeech sample mp3
 * for the voice key, converted rate and text into filePath. Only when the download reports success
 * does it post an ISpeechPlayTask to app.sync's handler, so the worker thread never plays the file
 * itself.
 */
package com.elrarix.flashcards.features.tts;

class ISpeechDownloadTask implements Runnable {
    final TtsActivity activity;
    final TtsHelper.VoiceItem voice;
    final int rate;
    final String text;
    final String filePath;
    final String fileName;

    ISpeechDownloadTask(TtsActivity activity, TtsHelper.VoiceItem voice, int rate, String text, String filePath, String fileName) {
        this.activity = activity;
        this.voice = voice;
        this.rate = rate;
        this.text = text;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        if (TtsHelper.downloadISpeech(voice.iSpeechKey, TtsHelper.iSpeechRate(rate), text, filePath)) {
            // Skip playback when another sample was requested meanwhile.
            if (!fileName.equals(activity.sampleFileName)) return;
            TtsActivity.app.sync.getHandler().post(new ISpeechPlayTask(this));
        }
    }
}
