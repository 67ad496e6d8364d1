/*
 * Horizontal strip of image buttons that records microphone audio for one side of a card item and
 * plays back that side's saved audio. setItem must run before any button is pressed, because
 * playback, recording and updateButtons all read item and itemPosition. The recorder and player
 * fields are the shared state: updateButtons derives which buttons show from them and from
 * hasRecording, hiding record while playing and play while recording. A take is written to one
 * temporary file, then handed to the item with item.saveRecording, and the listener hears about
 * saved recordings and close clicks.
 */
package app.base;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elrarix.flashcardslite.R;

import app.callback.RecorderListener;
import app.card.CardItem;
import z0.AudioCodec;
import app.settings.AppSettings;
import app.settings.AppUtils;

/**
 * View for recording and playing back audio
 */
public class AudioRecorderView extends LinearLayout
{
	private static final AppUtils uiHelper = AppUtils.getInstance();
	private static final AppSettings appSettings = AppSettings.getInstance();

	private Activity activity;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private ImageButton recordButton;
	private ImageButton stopRecordButton;
	private ImageButton playButton;
	private ImageButton stopPlayButton;
	/**
	 * One fixed temporary file per view; each new take overwrites it before it is passed to
	 * item.saveRecording.
	 */
	private String outputPath;
	private CardItem item;
	/**
	 * A value of -1 means no side is selected: setItem forces hasRecording false and updateButtons
	 * hides the record button.
	 */
	private int itemPosition;
	private boolean hasRecording;
	private RecorderListener listener;

	/**
	 * With flush the strip gets a rounded translucent background, buttons fill its height with
	 * 20-unit margins, and a close button is added; otherwise it uses the theme background,
	 * 100-unit-high buttons and 50-unit margins.
	 */
	public AudioRecorderView(Activity activity, boolean flush, boolean darkMode, RecorderListener listener)
	{
		super(activity);

		this.activity = activity;
		this.listener = listener;
		this.outputPath = appSettings.getDataPath() + "TempRecording.mp4";

		setOrientation(LinearLayout.HORIZONTAL);

		if (flush)
		{
			int rad = uiHelper.scale(14);
			// Eight radii give an x and y radius for each of the four corners, so every corner is
			// rounded equally.
			ShapeDrawable bkgDrawable = new ShapeDrawable(new RoundRectShape(new float[] {rad, rad, rad, rad, rad, rad, rad, rad}, null, null));
			bkgDrawable.getPaint().setColor(darkMode ? Color.argb(40, 200, 200, 200) : Color.argb(40, 0, 0, 0));
			setBackgroundDrawable(bkgDrawable);
		}
		else
		{
			setBackgroundColor(AppSettings.getInstance().getPreferences().getColorTheme().getBackgroundColor());
		}

		// Record button
		recordButton = uiHelper.createImageButton(activity, R.drawable.button_record_record, 26, 26, 26, 26, 0);
		recordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onRecordClicked(); }
		});
		addView(recordButton, uiHelper.linearParams(100, flush ? LayoutParams.MATCH_PARENT : 100, 0, flush ? 20 : 50, 0, 0, 0));

		// Stop record button
		stopRecordButton = uiHelper.createImageButton(activity, R.drawable.button_record_stop, 26, 26, 26, 26, 0);
		stopRecordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onStopRecordClicked(); }
		});
		// Each stop button starts GONE and shares a slot with its start button; updateButtons
		// swaps which of the pair is shown.
		stopRecordButton.setVisibility(View.GONE);
		addView(stopRecordButton, uiHelper.linearParams(100, flush ? LayoutParams.MATCH_PARENT : 100, 0, flush ? 20 : 50, 0, 0, 0));

		// The weighted empty view takes the spare width, pushing the play controls to the far side
		// of the strip.
		addView(new View(activity), uiHelper.weightedLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));

		// Play button
		playButton = uiHelper.createImageButton(activity, R.drawable.button_record_play, 26, 26, 26, 26, 0);
		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onPlayClicked(); }
		});
		addView(playButton, uiHelper.linearParams(100, flush ? LayoutParams.MATCH_PARENT : 100, 0, 0, flush ? 0 : 50, 0, 0));

		// Stop play button
		stopPlayButton = uiHelper.createImageButton(activity, R.drawable.button_record_stop, 26, 26, 26, 26, 0);
		stopPlayButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onStopPlayClicked(); }
		});
		stopPlayButton.setVisibility(View.GONE);
		addView(stopPlayButton, uiHelper.linearParams(100, flush ? LayoutParams.MATCH_PARENT : 100, 0, 0, flush ? 0 : 50, 0, 0));

		if (flush)
		{
			// Close button
			addView(new View(activity), uiHelper.weightedLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
			View closeButton = uiHelper.createImageButton(activity, R.drawable.button_record_close, 26, 26, 26, 26, 0);
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { onCloseClicked(); }
			});
			addView(closeButton, uiHelper.linearParams(100, LayoutParams.MATCH_PARENT, 0, 0, 20, 0, 0));
		}
	}

	/**
	 * Does nothing when the item has no audio for this side. For an encrypted deck the file bytes
	 * are decrypted with the app key and handed to the player as a base64 data URI, so no
	 * decrypted file is written here. Any failure in setDataSource, prepare or start releases the
	 * player and leaves the buttons unchanged.
	 */
	private void startPlayback()
	{
		String audioPath = item.resolveMediaPath(itemPosition, true);
		if (audioPath == null)
			return;

		player = new MediaPlayer();
		// When the clip ends the player is released and the buttons return to the idle state.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mediaPlayer)
			{
				stopPlayback();
			}
		});
		try
		{
			if (item.getDeck().isEncrypted())
			{
				byte[] audioEncData = uiHelper.readFileBytes(audioPath);
				if (audioEncData == null)
				{
					player.release();
					player = null;
					return;
				}
				byte[] audioData = AudioCodec.decrypt(audioEncData, appSettings.getEncryptionKey());
				player.setDataSource("data:audio/mp3;base64," + uiHelper.encodeBase64(audioData));
			}
			else
			{
				player.setDataSource(audioPath);
			}
			player.prepare();
			player.start();
			// Runs only after start succeeds, so player is non-null and the stop-play button is
			// shown.
			updateButtons();
		}
		catch (Exception ignored)
		{
			player.release();
			player = null;
		}
	}

	/**
	 * On API 23 and up, a missing microphone permission triggers a request with code 1 and
	 * returns; nothing here resumes recording, so the user taps record again after granting.
	 */
	private void startRecording()
	{
		if (appSettings.getApiLevel() >= 23)
		{
			if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
				return;
			}
		}

		recorder = new MediaRecorder();
		try
		{
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// AAC at 64 kbps and 44.1 kHz inside an MPEG-4 container, matching the .mp4 suffix of
			// outputPath.
			recorder.setAudioEncodingBitRate(64000);
			recorder.setAudioSamplingRate(44100);
			recorder.setOutputFile(outputPath);
			recorder.prepare();
			recorder.start();
			updateButtons();
		}
		catch (Exception e)
		{
			// On failure the recorder is released and nulled so updateButtons and stop() treat the
			// view as idle, and the error text is shown to the user.
			recorder.release();
			recorder = null;
			uiHelper.showMessage(null, "Recording error: " + e.getLocalizedMessage(), 1, null);
		}
	}

	/**
	 * Does nothing when no player exists, so the completion listener and the stop button can both
	 * call it.
	 */
	private void stopPlayback()
	{
		if (player != null)
		{
			player.release();
			player = null;
			updateButtons();
		}
	}

	/**
	 * Requires an active recorder. MediaRecorder.stop throws if no data was captured, so that
	 * error is caught and the recorder is always released. Only a recording that stopped cleanly
	 * and is saved is handed to the item and sets hasRecording.
	 */
	private void stopRecording(boolean save)
	{
		boolean stopped = false;
		try
		{
			recorder.stop();
			stopped = true;
		}
		catch (Exception ignored)
		{
		}
		recorder.release();
		recorder = null;
		if (save && stopped)
		{
			item.saveRecording(outputPath, itemPosition);
			hasRecording = true;
			if (listener != null)
				listener.onRecordingSaved();
		}
		updateButtons();
	}

	/**
	 * Priority is recorder, then player, then idle. INVISIBLE keeps a button's slot so the layout
	 * does not shift, while GONE hides the unused half of each start/stop pair.
	 */
	private void updateButtons()
	{
		if (recorder != null)
		{
			recordButton.setVisibility(View.GONE);
			stopRecordButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.INVISIBLE);
			stopPlayButton.setVisibility(View.GONE);
		}
		else if (player != null)
		{
			recordButton.setVisibility(View.INVISIBLE);
			stopRecordButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			stopPlayButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// Idle state: record needs a selected side, and play shows only when the side already
			// has audio.
			recordButton.setVisibility(itemPosition == -1 ? View.INVISIBLE : View.VISIBLE);
			stopRecordButton.setVisibility(View.GONE);
			playButton.setVisibility(hasRecording ? View.VISIBLE : View.INVISIBLE);
			stopPlayButton.setVisibility(View.GONE);

			if (item.getDeck().isEncrypted())  // allow playback of encrypted audio, but not recording
				recordButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Ends whatever is active; a recording in progress is discarded because save is false.
	 */
	public void stop()
	{
		if (recorder != null)
			stopRecording(false);
		else if (player != null)
			stopPlayback();
	}

	/**
	 * A recording in progress is stopped and discarded before the listener is told to close.
	 */
	void onCloseClicked()
	{
		if (recorder != null)
			stopRecording(false);

		if (listener != null)
			listener.onClose();
	}

	void onPlayClicked()
	{
		startPlayback();
	}

	void onStopPlayClicked()
	{
		stopPlayback();
	}

	void onRecordClicked()
	{
		startRecording();
	}

	void onStopRecordClicked()
	{
		stopRecording(true);
	}

	/**
	 * hasRecording is worked out for the new side before stop(), so the updateButtons call inside
	 * stop already sees it. stop passes save as false, so an unfinished take is never saved onto
	 * the newly assigned item.
	 */
	public void setItem(CardItem item, int itemPosition)
	{
		this.item = item;
		this.itemPosition = itemPosition;
		hasRecording = itemPosition == -1 ? false : item.resolveMediaPath(itemPosition, true) != null;
		stop();
		updateButtons();
	}
}
