/*
 * Draws a filled bar that shrinks from full width to nothing over a given number of seconds. start
 * resets the clock and launches a Timer that fires every 20 ms, first at once, and posts a tick
 * through the Handler. Each tick recomputes progress from wall-clock time and redraws, and the bar
 * stops and hides itself once progress reaches 1. The timer field doubles as the running flag that
 * onDraw checks.
 */
package app.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import app.util.ColorValue;

public class CountdownBarView extends View {

	private Paint paint;

	private int width;
	private int height;

	private boolean isWarning;

	private Timer timer;

	/**
	 * Created in the constructor, so ticks run on the thread that built the view.
	 */
	private Handler handler;
	private Runnable tickRunnable;

	private double startTime;
	private float duration;

	private double progress;

	public CountdownBarView(Context context, boolean isWarning) {
		super(context);
		this.isWarning = isWarning;
		paint = new Paint();
		ColorValue color = isWarning ? new ColorValue(0.60f, 0.35f, 0.0f, 1.0f) : new ColorValue(1.0f, 0.7f, 0.15f, 1.0f);
		paint.setColor(color.toArgb());
		paint.setStyle(Paint.Style.FILL);
		handler = new Handler();
		tickRunnable = new Runnable() {
			@Override
			public void run() {
				onTick();
			}
		};
	}

	/**
	 * Progress is elapsed seconds divided by duration, clamped to 0..1; e.g. duration 2 with 0.5 s
	 * elapsed gives 0.25.
	 */
	private void updateProgress() {
		double time = (System.currentTimeMillis() / 1000.0);
		progress = (time - startTime) / duration;
		if (progress < 0)
			progress = 0.0;
		if (progress > 1.0)
			progress = 1.0;
	}

	// the timer runs on a background thread, so ticks are posted to the UI thread
	private void postTick() {
		handler.post(tickRunnable);
	}

	private void onTick() {
		updateProgress();
		// The exact comparison works because clamping sets progress to exactly 1.0.
		if (progress == 1.0)
			stop();
		invalidate();
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		setVisibility(View.INVISIBLE);
	}

	public void start(float duration) {
		stop();
		setVisibility(View.VISIBLE);
		this.duration = duration;
		startTime = System.currentTimeMillis() / 1000.0;
		progress = 0.0;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				postTick();
			}
		}, 0, 20);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (timer != null) {
			double scale = 1.0 - progress;
			// The bar shrinks from the right; e.g. width 400 and progress 0.25 draw a rectangle
			// 300 pixels wide.
			canvas.drawRect(0, 0, (int)(width * scale), height, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		width = w;
		height = h;
	}
}
