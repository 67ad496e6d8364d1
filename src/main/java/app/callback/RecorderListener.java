package app.callback;

/**
 * Events of an AudioRecorderView: a recording was saved, the recorder was closed.
 */
public interface RecorderListener {
	void onRecordingSaved();
	void onClose();
}
