/*
 * Posted to app.sync's handler after a successful iSpeech download, it plays the saved file
 * through the owning activity.
 */
package com.elrarix.flashcards.features.tts;

class ISpeechPlayTask implements Runnable {
    final ISpeechDownloadTask task;

    ISpeechPlayTask(ISpeechDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.playFile(task.filePath);
    }
}
