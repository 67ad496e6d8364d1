/*
 * Touch sketch pad. Each finger or pen stroke is built as a smoothed Path; when the touch lifts,
 * the path is painted into an offscreen bitmap and kept in a list for undo. onDraw draws the
 * background colour, then the bitmap, then optional side text, then the stroke in progress. undo
 * rebuilds the bitmap from the remaining paths, and clear wipes both the list and the bitmap. Ink
 * width and colour are read from the shared preferences when the view is built.
 */
package app.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import app.card.Deck2;
import app.card.Preferences;
import app.settings.AppSettings;
import app.settings.AppUtils;
import callback.ResultCallback;

/**
 * View for freehand drawing with touch
 */
public class DrawingView extends View
{
	private static final AppUtils uiHelper = AppUtils.getInstance();
	private static final Preferences drawingSettings = AppSettings.getInstance().getPreferences();

	private Paint strokePaint;
	private Path currentPath;
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint bitmapPaint;
	/**
	 * Completed strokes in drawing order, replayed by undo.
	 */
	private ArrayList paths;
	/**
	 * Start point of the current stroke, truncated to ints; finishPath compares against it to
	 * detect a tap.
	 */
	private Point lastPoint;
	private float lastX;
	private float lastY;
	private int backgroundColor;
	private String sideText;
	private Paint textPaint;
	private boolean penOnly;
	private GestureDetector closeDetector;

	public DrawingView(Context context, int drawingWidth, int drawingHeight, int backgroundColor)
	{
		super(context);

		this.backgroundColor = backgroundColor;

		bitmap = Bitmap.createBitmap(drawingWidth, drawingHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		// Ink width setting 1 gives 3, setting 2 gives 8, anything else gives 5; non-tablets add 1
		// before scaling, so setting 2 on a phone becomes scale(9).
		int strokeWidth = 5;
		if (drawingSettings.getInkWidth() == 1)
			strokeWidth = 3;
		else if (drawingSettings.getInkWidth() == 2)
			strokeWidth = 8;
		if (!uiHelper.isTablet())
			strokeWidth++;

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(drawingSettings.getInkColor().getArgb());
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(uiHelper.scale(strokeWidth));

		bitmapPaint = new Paint();

		currentPath = null;
		paths = new ArrayList();
	}

	/**
	 * Drawing pad over the study screen, as wide as given and as high as the screen: the side
	 * text, when given, is shown at its top; with penOnly only a stylus draws. A long press closes
	 * the pad through the callback (this view, "Close").
	 */
	public DrawingView(Context context, String title, String styleText, String headHtml, int backgroundColor, String sideText, int width, Deck2 deck, boolean dark, boolean penOnly, final ResultCallback closeCallback)
	{
		this(context, width, uiHelper.getScreenHeight(), backgroundColor);
		this.sideText = sideText;
		this.penOnly = penOnly;
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(dark ? Color.WHITE : Color.BLACK);
		textPaint.setTextSize(uiHelper.dpToPx(20));
		// Only this constructor creates the detector; the basic constructor leaves it null, which
		// onTouchEvent checks for.
		closeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent event)
			{
				closeCallback.onResult(DrawingView.this, "Close");
			}
		});
	}

	/**
	 * Moves under 4 px on both axes are skipped to damp jitter. Otherwise a quadratic curve uses
	 * the last accepted point as control and ends at the midpoint: from (10,10) to (20,14) it adds
	 * quadTo(10,10,15,12).
	 */
	private void extendPath(float px, float py)
	{
		float dx = Math.abs(px - lastX);
		float dy = Math.abs(py - lastY);
		if (dx >= 4 || dy >= 4)
		{
			currentPath.quadTo(lastX, lastY, (px + lastX) / 2, (py + lastY) / 2);
			lastX = px;
			lastY = py;
		}
	}

	private void startPath(float px, float py)
	{
		currentPath = new Path();
		currentPath.moveTo(px, py);
		lastX = px;
		lastY = py;
		lastPoint = new Point((int)px, (int)py);
	}

	/**
	 * If the last accepted point still equals the start, as after a tap or moves under 4 px, it is
	 * nudged by 1 on each axis so lineTo adds a non-empty segment and the round cap draws a dot: a
	 * tap at (50.3,80.7) ends with lineTo(51.3,81.7).
	 */
	private void finishPath()
	{
		if ((int)lastX == lastPoint.x && (int)lastY == lastPoint.y)
		{
			lastX++;
			lastY++;
		}
		currentPath.lineTo(lastX, lastY);
		canvas.drawPath(currentPath, strokePaint);
		paths.add(currentPath);

		currentPath = null;
	}

	public void clear()
	{
		paths.clear();
		bitmap.eraseColor(Color.TRANSPARENT);
		invalidate();
	}

	public void undo()
	{
		if (paths.size() != 0)
		{
			paths.remove(paths.size() - 1);
			// CLEAR mode empties the bitmap to transparent before the remaining paths are redrawn
			// with the current stroke paint.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			for (Iterator iterator = paths.iterator(); iterator.hasNext();)
			{
				Path path = (Path)iterator.next();
				canvas.drawPath(path, strokePaint);
			}
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The background is painted every frame rather than into the bitmap, so clear and undo can
		// reset the bitmap to transparent.
		canvas.drawColor(backgroundColor);
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		if (sideText != null)
			canvas.drawText(sideText, uiHelper.dpToPx(10), uiHelper.dpToPx(30), textPaint);
		if (currentPath != null)
			canvas.drawPath(currentPath, strokePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (closeDetector != null)
			closeDetector.onTouchEvent(event);
		// The gesture detector runs first, so a long press is still seen even when non-stylus
		// input is swallowed here.
		if (penOnly && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS)
			return true;
		float x = event.getX();
		float y = event.getY();

		// getAction is compared unmasked; actions other than down, move and up, such as cancel,
		// fall through with no effect.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				startPath(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				extendPath(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				finishPath();
				invalidate();
				break;
		}
		return true;
	}
}
