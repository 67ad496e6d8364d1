package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import cards.CardAnimations;
import app.card.Preferences;
import java.util.Locale;
import layout.LayoutMetrics;
import app.settings.AppSettings;
import app.settings.AppUtils;

public class StudyActivity extends BaseActivity {

	/**
	 * Parallel arrays: index i of the engine, locale and ready flag refer to the same engine.
	 */
	private TextToSpeech[] ttsEngines = new TextToSpeech[5];
	private Locale[] ttsLocales = new Locale[5];
	private boolean[] ttsReady = new boolean[5];
	private int cardPosition2, cardIndex2, lastCardIndex, counter, cardCount;
	private boolean backPressed, animating, reverseOrder, hasReadme,
			showCardStats, westernLipMode, answerShown,
			markedCard, answerPending;

	private Preferences preferences;
	private AppSettings appSettings;
	private AppUtils utils;
	private CardAnimations.CardDataListener cardFace;
	private RelativeLayout rootLayout, bottomLayout;
	private ImageView imageView, frontImage;
	private FrameLayout blackOverlay; // Holds the web view's full-screen custom view
	private View dividerView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private double scaleFactor, lastSwipeTime, totalTime;

	private class CardLayout extends RelativeLayout {
		public CardLayout(Context context) {
			super(context);
		}

		// Records the layout metrics once for each tablet/orientation combination, then relayouts
		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			super.onSizeChanged(w, h, ow, oh);

			int rootLayoutWidth = rootLayout.getWidth();
			int rootLayoutHeight = rootLayout.getHeight();
			int bottomLayoutPaddingTop = bottomLayout.getPaddingTop();
			int bottomLayoutPaddingBottom = bottomLayout.getPaddingBottom();

			boolean isTablet = utils.isTablet();
			boolean isLandscape = preferences.isLandscape();

			if (isTablet && isLandscape) {
				if (appSettings.tabletLandscapeMetrics == null) {
					appSettings.tabletLandscapeMetrics = new LayoutMetrics(rootLayoutWidth,
							rootLayoutHeight,
							bottomLayoutPaddingTop,
							bottomLayoutPaddingBottom);
					utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout();
						}
					}, 0);
				}

			} else if (isTablet && !isLandscape) {
				if (appSettings.tabletPortraitMetrics == null) {

					appSettings.tabletPortraitMetrics = new LayoutMetrics(rootLayoutWidth,
							rootLayoutHeight,
							bottomLayoutPaddingTop,
							bottomLayoutPaddingBottom);

					utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout();
						}
					}, 0);
				}

			} else if (!isTablet && isLandscape) {
				if (appSettings.phoneLandscapeMetrics == null) {
					appSettings.phoneLandscapeMetrics = new LayoutMetrics(rootLayoutWidth,
							rootLayoutHeight,
							bottomLayoutPaddingTop,
							bottomLayoutPaddingBottom);
					utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout();
						}
					}, 0);
				}

			} else {
				if (appSettings.phonePortraitMetrics == null) {
					appSettings.phonePortraitMetrics = new LayoutMetrics(rootLayoutWidth,
							rootLayoutHeight,
							bottomLayoutPaddingTop,
							bottomLayoutPaddingBottom);
					utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout();
						}
					}, 0);
				}
			}
		}
	}

	private class GuardedWebView extends WebView {
		public GuardedWebView(Context context) {
			super(context);

			setBackgroundColor(Color.TRANSPARENT);

			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			setFocusable(false);
			setFocusableInTouchMode(false);

			getSettings().setDisplayZoomControls(false);
			getSettings().setAllowFileAccess(true);

			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return !hasReadme && !(answerShown && !canShowSummary());
				}
			});
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (hasReadme && !westernLipMode) {
				super.dispatchTouchEvent(ev); // Send to web view (for links)
				return true;
			} else if (answerShown && !canShowSummary()
					|| hasReadme && westernLipMode) {
				// In these states the study gesture handler sees only the events the web view also
				// consumed.
				boolean rc = super.dispatchTouchEvent(ev); // Send to web view (for links)
				if (rc) {
					handleTouch(null, ev);
				}
				return rc;
			} else {
				// Returning false leaves the event to the views underneath.
				return false;
			}
		}

	}

	public class CardHistory {
		/**
		 * Fixed at 15 entries each.
		 */
		public int[] lineIds = new int[15];
		public int[] ends = new int[15];
		public int totalHeight, fullHeight;
		public boolean hasOverflow;
	}

	private class Coordinates {
		public int lineId;
		public int lineSpace, lineCount;
	}

	private class FadeOutView extends View {
		public FadeOutView(Context context) {
			super(context);
		}

		public void fadeOut(int duration) {
			Animation fadeOutAnim = new AlphaAnimation(1, 0);
			fadeOutAnim.setDuration(duration);
			startAnimation(fadeOutAnim);
			appSettings.loading = true;
		}

		@Override
		protected void onAnimationEnd() {
			super.onAnimationEnd();
			// The alpha animation does not persist its end state, so the view is hidden
			// explicitly; loading stays true for the whole fade.
			setVisibility(View.INVISIBLE);
			appSettings.loading = false;
		}
	}

	private class FadingTextView extends TextView {
		public FadingTextView(Context context) {
			super(context);
		}

		public void setTextAlpha(int alpha) {
			setTextColor(getTextColors().withAlpha(alpha));
		}

		/**
		 * Returning true means the view applies alpha itself, so only the text colour fades and
		 * the background stays opaque.
		 */
		@Override
		public boolean onSetAlpha(int alpha) {
			setTextColor(getTextColors().withAlpha(alpha));
			return true;
		}
	}

	/**
	 * An animation that rotates the view on the Y axis about one of its
	 * vertical edges, with a translation on the X axis.
	 */
	private class FlipAnimation extends Animation {

		private float depthScale;
		private Camera camera;
		private int width, height, maxAngle;
		private boolean forward, reverse;

		/**
		 * Creates a new flip Y axis rotation animation.
		 *
		 * @param forward direction of the rotation
		 * @param reverse whether the view turns away from (rather than into) its rest position
		 */
		public FlipAnimation(boolean forward, boolean reverse) {
			this.forward = forward;
			this.reverse = reverse;
			camera = new Camera();
		}

		/**
		 * Rotates about the pivot edge at mid-height: non-reverse runs from ∓maxAngle to 0
		 * (turning in), reverse from 0 to ±maxAngle (turning away).
		 */
		@Override
		protected void applyTransformation(float progress,
				Transformation transformation) {

			int fromAngle = 0;
			int toAngle = 0;
			float centerX = 0;
			if (reverse) {
				toAngle = forward ? maxAngle : -maxAngle;
			} else {
				fromAngle = forward ? -maxAngle : maxAngle;
			}

			final float degree = fromAngle + ((toAngle - fromAngle) * progress);

			// Forward-turning-in and backward-turning-away hinge on the right edge; the other two
			// hinge on the left edge (centerX stays 0).
			if (forward) {
				if (!reverse) {
					centerX = width;
				}
			} else {
				if (reverse) {
					centerX = width;
				}
			}

			// Integer division, so an odd height such as 101 gives a pivot at 50.
			final float centerY = height / 2;

			final Matrix matrix = transformation.getMatrix();

			camera.save();
			camera.rotateY(degree);
			camera.getMatrix(matrix);
			camera.restore();

			float translateX = 0;
			if (forward) {
				if (reverse) {
					translateX = width * depthScale * progress;
				} else {
					translateX = -(width * depthScale) * (1 - progress);
				}
			} else {
				if (reverse) {
					translateX = -(width * depthScale) * progress;
				} else {
					translateX = width * depthScale * (1 - progress);
				}
			}

			// Moving the pivot to the origin before the camera rotation and back afterwards makes
			// the turn hinge on the chosen edge; translateX adds the sideways slide on top.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX + translateX, centerY);
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			this.width = width;
			this.height = height;
			if (utils.isLargeScreen()) {
				maxAngle = 15;
			} else {
				maxAngle = 10;
			}
			if (maxAngle == 10) {
				// Example: width 720 gives depthScale 720 × 5.5556e-5 + 0.0133333 ≈ 0.0533, so the
				// card slides up to about 0.0533 × 720 ≈ 38 px.
				depthScale = width * 5.5556e-5f + 13.3333e-3f;
			} else if (maxAngle == 15) {
				depthScale = width * 7.6389e-5f + 23.3333e-3f;
			} else {
				depthScale = width * 9.0278e-5f + 56.6667e-3f;
			}
		}
	}

	class CustomViewChromeClient extends WebChromeClient {
		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Nothing to hide when no custom view is showing.
			if (dividerView == null) {
				return;
			}

			blackOverlay.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
			blackOverlay.removeView(dividerView);
			// The callback is told only after the view is detached from the overlay. Clearing
			// dividerView afterwards lets the next show request through.
			customViewCallback.onCustomViewHidden();

			dividerView = null;
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				WebChromeClient.CustomViewCallback callback) {

			// The requested orientation is ignored.
			onShowCustomView(view, callback);
		}

		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {
			// If a view already exists then immediately terminate the new one
			if (dividerView != null) {
				callback.onCustomViewHidden();
				return;
			}

			dividerView = view;
			blackOverlay.setVisibility(View.VISIBLE);
			blackOverlay.addView(view);
			customViewCallback = callback;
		}

	}

}
