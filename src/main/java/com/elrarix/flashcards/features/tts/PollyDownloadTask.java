/*
 * Does the same job as the iSpeech download task, but for Polly. On a worker thread started by
 * TtsActivity.playSample, it asks PollyClient.fetchSample to write a sample mp3 for the voice's
 * engine and name at the converted rate. It then posts a PollyPlayTask to app.sync's handler, but
 * only if the fetch succeeded and no newer request has since changed sampleFileName.
 */
package com.elrarix.flashcards.features.tts;

import polly.PollyClient;

class PollyDownloadTask implements Runnable {
    final TtsActivity activity;
    final TtsHelper.PollyVoiceItem voice;
    final int rate;
    final String text;
    final String filePath;
    final String fileName;

    PollyDownloadTask(TtsActivity activity, TtsHelper.PollyVoiceItem voice, int rate, String text, String filePath, String fileName) {
        this.activity = activity;
        this.voice = voice;
        this.rate = rate;
        this.text = text;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        if (PollyClient.fetchSample(voice.engine, voice.voiceName, TtsHelper.pollyRate(rate), text, filePath)) {
            // Skip playback when another sample was requested meanwhile.
            if (!fileName.equals(activity.sampleFileName)) return;
            TtsActivity.app.sync.getHandler().post(new PollyPlayTask(this));
        }
    }
}
