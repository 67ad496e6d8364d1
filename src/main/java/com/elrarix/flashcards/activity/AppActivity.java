/*
 * Starts the app. On a fresh process it creates and wires the AppSettings, AppUtils and AppFacade
 * singletons, then runs AppSettings.initialize in one of three ways: at once, after a crash report
 * is dismissed, or after a 1.5 second splash. When the AppSettings singleton already exists, it
 * instead imports received data and opens DecksActivity with all decks passed along. A permission
 * result with request code 1 also reruns initialize, and onStart applies the saved orientation
 * lock each time the activity becomes visible.
 */
package com.elrarix.flashcards.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elrarix.flashcardslite.R;

import listener.ConfirmListener;

import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;

public class AppActivity extends Activity
{
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1)
		{
			AppSettings.getInstance().initialize(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v("ept", "1");
		final Activity activity = this;

		// When the singleton already exists, creation and initialize are skipped and the deck list
		// opens directly; any import error is shown after that launch.
		if (AppSettings.getInstance() != null)
		{
			Log.v("ept", "2");
			// What another app sent since is imported first, as startApp does.
			String error = AppSettings.getInstance().importReceived();

			AppUtils.getInstance().setPassedData(AppSettings.getInstance().getAllDecks(), null);
			AppUtils.getInstance().launchActivity(this, DecksActivity.class, true, true);
			if (error != null)
				AppUtils.getInstance().showMessage("Import Error", error, 1, null);
		} else {

			Log.v("ept", "3");

			// AppSettings and AppUtils are created before facade.setUp so that it is handed both
			// live instances.
			AppSettings.createInstance();
			AppSettings.getInstance().init(getApplication());
			AppSettings.getInstance().setMainActivity(this);

			AppUtils.createInstance();

			final AppUtils core = AppUtils.getInstance();
			final AppFacade facade = AppFacade.getInstance();
			facade.setUp(getApplication(), AppSettings.getInstance(), AppUtils.getInstance());

			String crashPrevMsg = core.getPrefString("CritErrorMsg");
			// A non-empty stored crash message is cleared before it is shown, so it appears only
			// once; initialize then waits until the dialog's confirm callback runs.
			if ((crashPrevMsg != null) && !crashPrevMsg.equals(""))
			{
				core.putPrefString("CritErrorMsg", null);
				ConfirmListener listener = new ConfirmListener() {
					@Override
					public void onConfirm(String buttonName, String text, int dontShowAgain)
					{
						continueAfterCrash(buttonName, text, dontShowAgain);
					}};
				core.showMessage("Sorry, app crashed", "If willing, please write down the following message and tell Alex (alex@support.example) so that I can improve this app, and possibly provide assistance.  Thanks.\n\n" + crashPrevMsg, 1, listener);
			} else {
				// Either setting shows a splash first: applyToAllDecks gets the centred logo,
				// otherwise autoSync gets the full-screen one. Initialize is posted 1500 ms later
				// on AppUtils' handler so the splash can draw; with neither setting it runs at
				// once.
				if (AppSettings.getInstance().applyToAllDecks || AppSettings.getInstance().autoSync)
				{
					if (AppSettings.getInstance().applyToAllDecks)
						buildCenterSplash();
					else
						buildFullSplash();
					
					core.getHandler().postDelayed(new Runnable() {
						@Override
						public void run()
						{
							AppSettings.getInstance().initialize(activity);
						}
					}, 1500L);
				} else
					AppSettings.getInstance().initialize(activity);
			}
		}
	}

	public void continueAfterCrash(String buttonName, String text, int dontShowAgain)
	{
		AppSettings.getInstance().initialize(this);
	}

	private void buildCenterSplash()
	{
		AppUtils core = AppUtils.getInstance();

		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.WHITE);

		int splitWidth = core.getScreenWidth();
		int splitHeight = core.getScreenHeight();
		// The logo is a square half the shorter screen side. At 2 px per dp on a 1600x2560 screen,
		// 800 px is 400 dp, over 340, so it becomes dpToPx(340) = 680 px; on 1080x1920, 540 px is
		// 270 dp and stays.
		int sizeCenter = (int)(core.min(splitWidth, splitHeight) * 0.5f);
		// keep the logo at no more than 340 dp
		if ((int)(sizeCenter * (100.0f / core.dpToPx(100))) > 340)
			sizeCenter = core.dpToPx(340);
		View v = new ImageView(this);
		((ImageView)v).setImageResource(R.drawable.splash_center);
		// Centres the logo horizontally with its middle at 45% of the height: for 1080x1920 and
		// 540 px, xOffset = 270 and yCenterOffset = 864 - 270 = 594.
		int xOffset = (splitWidth - sizeCenter) / 2;
		int yCenterOffset = (int)((splitHeight * 0.45f) - 0.5f * sizeCenter);

		layout.addView(v, core.absoluteParams(sizeCenter, sizeCenter, xOffset, yCenterOffset));

		View v2 = new ImageView(this);
		((ImageView)v2).setImageResource(R.drawable.splash_bottom);
		
		// The bottom image takes the logo's width and a height scaled by its own aspect ratio: a
		// 400x100 drawable at 540 px wide gives 135 px. 50 px is used when the intrinsic width is
		// 0, avoiding a division by zero, and the image sits 30 dp above the bottom edge.
		int height2 = 50;
		if (((ImageView)v2).getDrawable().getIntrinsicWidth() != 0)
			height2 = (int)(((float)sizeCenter / ((ImageView)v2).getDrawable().getIntrinsicWidth()) * ((ImageView)v2).getDrawable().getIntrinsicHeight());
		int yBottomOffset = splitHeight - height2 - core.dpToPx(30);
		
		layout.addView(v2, core.absoluteParams(sizeCenter, height2, xOffset, yBottomOffset));
		setContentView(layout);
	}

	private void buildFullSplash()
	{
		AppUtils core = AppUtils.getInstance();

		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.WHITE);

		core.min(core.getScreenWidth(), core.getScreenHeight());
		View v;
		v = new ImageView(this);
		((ImageView)v).setImageResource(R.drawable.splash_franklin_bg);
		((ImageView)v).setScaleType(ImageView.ScaleType.FIT_XY);
		// FIT_XY with match-parent size stretches the background over the whole layout regardless
		// of its aspect ratio.
		layout.addView(v, -1, -1);

		v = new ImageView(this);
		((ImageView)v).setImageResource(R.drawable.splash_franklin_center);
		layout.addView(v, core.relativeLayoutParams(-1, -1, 0, 0, 0, 0, 40, 40, 0, 0));

		setContentView(layout);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Values 1 or 2 lock portrait and 3 or 4 lock landscape; any other value lets the system
		// decide.
		int oldMode = AppSettings.getInstance().lockOrientation;
		if ((oldMode == 1) || (oldMode == 2))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if ((oldMode == 3) || (oldMode == 4))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
