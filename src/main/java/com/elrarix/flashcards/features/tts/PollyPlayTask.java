/*
 * Posted to app.sync's handler after a successful Polly fetch, it plays the saved sample through
 * the owning activity.
 */
package com.elrarix.flashcards.features.tts;

class PollyPlayTask implements Runnable {
    final PollyDownloadTask task;

    PollyPlayTask(PollyDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.playFile(task.filePath);
    }
}
