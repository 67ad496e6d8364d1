package app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.elrarix.flashcards.activity.ScreenActivity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import app.card.Category;
import app.card.Deck2;
import app.card.Preferences;
import app.screen.MenuItem;
import app.screen.ScreenDef;
import app.ui.ItemListener;
import app.util.ColorValue;

/**
 * Holds the app-wide and per-deck settings edited on the settings screens. applySetting maps each
 * screen choice to its stored code.
 */
public class AppSettings
    {
    public boolean isShuffleOn;
    public boolean finished;
    public boolean favorite;			// set when the keyboard height % changes
    public boolean dirty;
    public boolean archived;			// set when a drawing / paint option changes
    public String cachedLocale;
    public boolean settingEnabled;

    private AppUtils app;
    
    public boolean encryptedExport;
    public boolean pictureAboveText;
    public boolean autoPlayVideo;
    
    public boolean basicMode;
    public boolean mouseAltControl;
    public boolean bluetoothMsgShown;
    public int swipeSensitivity; 			// 0 sensitivity on, 1 sensitivity low, 2 swipe off   
    public int bluetoothCmd;				// 1 for Flip, 0 otherwise
	
    //-------------------------------------------------------------------------- 
    // Gesture actions (standard mode)
    //--------------------------------------------------------------------------

    public int cardCount;			// swipe left
    public int fontSizeA;			// swipe right
    public int errorCount;			// swipe up
    public int depth;				// swipe down
    public int fontSizeD;			// tap
    public int answerCount;			// tap left
    public int buttonCount;			// tap right
    public int cardCount2;			// tap top
    public int deckCount;			// tap bottom

    //-------------------------------------------------------------------------- 
    // Gesture actions (browse mode)
    //--------------------------------------------------------------------------

    public int browseTapLeftAction;
    public int browseTapRightAction;
    public int browseTapTopAction;
    public int browseTapBottomAction;
    public int browseTapAction;
    public int browseUpAction;
    public int browseDownAction;
    public int browseLeftAction;
    public int browseRightAction;
   
    public int lockOrientation;			// 0 unlocked, 1 portrait, 3 landscape
    
    private ItemListener customColors;
    private HashMap buttonsByName;
    
    public boolean ttsRedownloadSounds;

    public int zoomFactor;
    public int keyboardHeightPercent;
    public boolean autoSync2;			// set when the zoom factor changes
    
    private boolean initialized3;
    private Preferences appConfig;
    
    private int pageSize;
    private boolean offlineMode;
    private Deck2 currentDeck;
    public boolean applyToAllDecks;
    private boolean[] clearProgress = new boolean[4];
    private boolean[] clearExclude = new boolean[4];
    private boolean clearFlag; 
    public boolean applyToAllDecks2;
    
    public String feedbackComment;
    private Activity activity2;
    
    public String syncUserId;
    public String syncUserName;
    
    private float pushBackDays;
    
    private double averageTime;			// time of the last tap counted by pageSize
    private ArrayList decks;
    public boolean dirtyFlag;
    private boolean inUse;
  
	public boolean externalMediaEnabled;
	private int dayOfMonth;
	public Deck2 studyDeck, categoryDeck;
	private byte[] encryptionKey;
    
	//---------------------------------------------------------------------------
	//---------------------------------------------------------------------------
	// applySetting: stores the value chosen on a settings screen for the named item
	//---------------------------------------------------------------------------
	//---------------------------------------------------------------------------

	public void applySetting(MenuItem item, String name_in, ScreenActivity activity)
	{
        int n;
        float x;
        double time;
        // Read once up front. The drawing and text-color branches write to this deck, while most
        // deck options use currentDeck.
        Deck2 deck2 = getActiveDeck();
        // base_name must be non-null. Most branches also call name_in.equals, so only the
        // free-text fields below tolerate a null name_in.
        String base_name = item.getName();

		if (base_name.startsWith("Gesture Standard")) {
            int gesture = 0;
            // Standard gesture codes are 1 to 7. Any unlisted choice becomes 15.
            if (name_in.equals("Wrong")) gesture = 1;
            else if (name_in.equals("Correct")) gesture = 2;
            else if (name_in.equals("Strong Correct")) gesture = 3;
            else if (name_in.equals("Undo")) gesture = 4;
            else if (name_in.equals("Flip")) gesture = 5;
            else if (name_in.equals("Flip Up")) gesture = 6;
            else if (name_in.equals("Flip + Slide")) gesture = 7;
            else gesture = 15;

            // The two-word "Tap Left", "Tap Right", "Tap Top" and "Tap Bottom" suffixes must be
            // tested before the bare "Left", "Right", "Up" and "Down". Otherwise "Gesture Standard
            // Tap Left" would match "Left" and overwrite cardCount. Plain "Tap" comes last for the
            // same reason.
            if (base_name.endsWith("Tap Left")) answerCount = gesture;
            else if (base_name.endsWith("Tap Right")) buttonCount = gesture;
            else if (base_name.endsWith("Tap Top")) cardCount2 = gesture;
            else if (base_name.endsWith("Tap Bottom")) deckCount = gesture;
            else if (base_name.endsWith("Left")) cardCount = gesture;
            else if (base_name.endsWith("Right")) fontSizeA = gesture;
            else if (base_name.endsWith("Up")) errorCount = gesture;
            else if (base_name.endsWith("Down")) depth = gesture;
            else if (base_name.endsWith("Tap")) fontSizeD = gesture;
        } else if (base_name.startsWith("Gesture Browse")) {
            int gesture = 0;
            // Browse codes 8 and 9 exist only here. 5 to 7 mean the same actions as in standard
            // mode, and any other choice becomes 15.
            if (name_in.equals("Next")) gesture = 8;
            else if (name_in.equals("Previous")) gesture = 9;
            else if (name_in.equals("Flip")) gesture = 5;
            else if (name_in.equals("Flip Up")) gesture = 6;
            else if (name_in.equals("Flip + Slide")) gesture = 7;
            else gesture = 15;

            // Same suffix order as the standard gestures: the "Tap ..." forms first, then the bare
            // directions, then plain "Tap".
            if (base_name.endsWith("Tap Left")) browseTapLeftAction = gesture;
            else if (base_name.endsWith("Tap Right")) browseTapRightAction = gesture;
            else if (base_name.endsWith("Tap Top")) browseTapTopAction = gesture;
            else if (base_name.endsWith("Tap Bottom")) browseTapBottomAction = gesture;
            else if (base_name.endsWith("Left")) browseLeftAction = gesture;
            else if (base_name.endsWith("Right")) browseRightAction = gesture;
            else if (base_name.endsWith("Up")) browseUpAction = gesture;
            else if (base_name.endsWith("Down")) browseDownAction = gesture;
            else if (base_name.endsWith("Tap")) browseTapAction = gesture;
        } else if (base_name.equals("Play Button Location"))
			{
			// Left is 1, Right is 2, and any other choice is 0.
			getDataStore().setPlayButtonLocation((name_in.equals("Left") ? 1 : (name_in.equals("Right") ? 2 : 0)));
			}
		else if (base_name.equals("Swipe Sensitivity"))
			swipeSensitivity = (name_in.equals("Low") ? 1 : (name_in.equals("Swipe Off") ? 2 : 0));

//---------------------------------------------------------------------------
//      Settings
//---------------------------------------------------------------------------
        	
		else if (base_name.equals("DeckListShowCardCount")) getDataStore().setDeckListShowCardCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowComboCardCount")) getDataStore().setDeckListShowComboCardCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowComboDeckCount")) getDataStore().setDeckListShowComboDeckCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowFolderDeckCount")) getDataStore().setDeckListShowFolderDeckCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowGoalProgPerc")) getDataStore().setDeckListShowGoalProgPerc(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRCardCount")) getDataStore().setDeckListHideSRCardCount(!name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRDueCount")) getDataStore().setDeckListShowSRDueCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRNewCount")) getDataStore().setDeckListShowSRNewCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRProgPerc")) getDataStore().setDeckListShowSRProgPerc(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRProgScore")) getDataStore().setDeckListShowSRProgScore(name_in.equals("YES"));
        else
			{
    		if (base_name.equals("Zoom Factor")) 
    			{
    			// For example, "1.25" gives 125. The cast truncates, so any part finer than 0.01
    			// is dropped.
    			n = zoomFactor; 							// n is old value
    			x = app.parseFloat(name_in);
    			zoomFactor = (int)(x * 100.0f);		// zoomFactor is new integer value
				// The app zoom and autoSync2 change only when the integer value actually differs.
				// Keyboard height below sets its flag on every choice.
				if (n != zoomFactor)
					{
					app.setZoomFactor(zoomFactor);
					autoSync2 = true;
					}
    			}
    		else if (base_name.equals("Keyboard Height %"))
    			{
    			keyboardHeightPercent = app.parseInt(name_in);
				favorite = true;
    			}
			else if (base_name.equals("MouseAltControl"))
				mouseAltControl = name_in.equals("YES");
			else if (base_name.equals("BtCmd_X"))
				bluetoothCmd = (name_in.equals("Flip") ? 1 : 0);
    		else if (base_name.equals("Flash Top Icons")) getDataStore().setFlashTopIcons(name_in.equals("YES"));
   			else if (base_name.equals("Show Statistics")) getDataStore().setShowStatistics(name_in.equals("YES"));
   			else if (base_name.equals("Show Icons")) getDataStore().setShowIcons(name_in.equals("YES"));
   			else if (base_name.equals("Enable Hidden Icons")) getDataStore().setEnableHiddenIcons(name_in.equals("YES"));
   			else if (base_name.equals("Show Flag Icon")) getDataStore().setShowFlagIcon(name_in.equals("YES"));
   			else if (base_name.equals("Show Notes Icon")) getDataStore().setHideNotesIcon(!name_in.equals("YES"));
   			else if (base_name.equals("Show More Info Icon")) getDataStore().setHideMoreInfoIcon(!name_in.equals("YES"));
   			else if (base_name.equals("Show Summary Screen")) getDataStore().setShowSummaryScreen(name_in.equals("YES"));
			else if (base_name.equals("Flash Correct/Wrong")) getDataStore().setFlashCorrectWrong(name_in.equals("YES"));
			else if (base_name.equals("Hold to Zoom")) getDataStore().setHoldToZoom(name_in.equals("YES"));
			else if (base_name.equals("Hold to Exit Zoom")) getDataStore().setHoldToExitZoom(name_in.equals("YES"));
			else if (base_name.equals("Enable Encrypted Export")) encryptedExport = name_in.equals("YES");
			else if (base_name.equals("Picture Above Text")) pictureAboveText = name_in.equals("YES");
			else if (base_name.equals("Auto Play Video")) { autoPlayVideo = name_in.equals("YES"); app.saveInt("AutoPlayVideo", autoPlayVideo ? 1 : 0); }
    		else if (base_name.equals("Show Status Bar")) getDataStore().setShowStatusBar(name_in.equals("YES"));
    		else if (base_name.equals("Minimum Font Size")) getDataStore().setMinimumFontSize(app.parseInt(name_in));
    		else if (base_name.equals("Card Flip Animation"))
    			{
    			// YES stores 0 for both flip style and slide speed, and NO stores 1 for both.
    			boolean on = name_in.equals("YES");
    			getDataStore().setFlipStyle((on ? 0 : 1));
    			getDataStore().setSlideSpeed((on ? 0 : 1));
    			}
    		else if (base_name.equals("Flip Style"))
            	{
            	getDataStore().setFlipStyle((name_in.equals("1-Step Fade") ? 1 : (name_in.equals("2-Step Fade") ? 2 : 0)));
            	}
    		else if (base_name.equals("Flip Style Toggle"))
        		{
        		boolean on = name_in.equals("YES");
	   			getDataStore().setFlipStyle((on ? 0 : 1));
	   			}
    		else if (base_name.equals("Slide Style"))
	        	{
	        	getDataStore().setSlideStyle((name_in.equals("1-Step Fade") ? 1 : (name_in.equals("2-Step Fade") ? 2 : 0)));
	        	}
    		else if (base_name.equals("Flip Speed"))
            	{
            	// Speed codes: Fast 1, Very Fast 2, Animation Off 3, Slow 4, anything else 0.
            	getDataStore().setFlipSpeed((name_in.equals("Fast") ? 1 : (name_in.equals("Very Fast") ? 2 : (name_in.equals("Animation Off") ? 3 : (name_in.equals("Slow") ? 4 : 0)))));
            	}
    		else if (base_name.equals("Slide Speed"))
            	{
            	getDataStore().setSlideSpeed((name_in.equals("Fast") ? 1 : (name_in.equals("Very Fast") ? 2 : (name_in.equals("Animation Off") ? 3 : (name_in.equals("Slow") ? 4 : 0)))));
            	}
    		else if (base_name.equals("Lock Orientation"))
    			{
    			if (name_in.equals("NO")) { lockOrientation = 0; activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); }
    			else { n = (app.isPortrait() ? 1 : 0); lockOrientation = (n == 1 ? 1 : 3); activity.setRequestedOrientation(n); }
    			
				// four quick changes in a row reveal the log button
				if (applyToAllDecks2 && cachedLocale != null)
					{
					time = app.currentTime();
					// pageSize and averageTime are shared with the "Copy to Pasteboard" counter
					// below, so changes to either setting count together. A gap above 1.0 (as
					// measured by app.currentTime) starts the count again.
					if (time - averageTime > 1.0) { pageSize = 0; }
					n = ++pageSize;
					// The time is stored after the gap test, so each gap is measured from the
					// previous change, not from the first one. The button is added only when the
					// count is exactly 4, not on the 5th or later changes.
					averageTime = time;
					if (n == 4) { ((ScreenDef)buttonsByName.get("Global Options - Alex")).addItem(2, "Alex Log", "Log", "Button L w Arrow", null); activity.refresh(); }
					}
    			}
			else if (base_name.equals("Auto Play Sound")) getDataStore().setAutoPlaySound(name_in.equals("YES"));
			else if (base_name.equals("Enable Double-Tap")) getDataStore().setDoubleTapDisabled(!name_in.equals("YES"));
			else if (base_name.equals("Auto Correct")) getDataStore().setAutoCorrect(name_in.equals("YES"));
			else if (base_name.equals("Auto Capitalize")) getDataStore().setAutoCapitalize(name_in.equals("YES"));
			else if (base_name.equals("Copy to Pasteboard"))
				{
				getDataStore().setCopyToPasteboard(name_in.equals("YES"));
				// four quick changes in a row reveal the promo code item
				if (dirtyFlag && offlineMode == false)
					{
					time = app.currentTime();
					if ((time - averageTime) > 1.0) { pageSize = 0; }
					n = ++pageSize;
					averageTime = time;
					// Setting offlineMode here closes the guard above, so the promo item is
					// revealed at most once. The "Other Options" screen must be present in
					// buttonsByName.
					if (n == 4) { offlineMode = true; ((ScreenDef)buttonsByName.get("Other Options")).getItem("Enter Promo Code").setHidden(false); activity.refresh(); }
					}
				}
        	else if (base_name.equals("Store Media on External Storage"))
        		{
        		externalMediaEnabled = name_in.equals("YES");
				// The choice is saved and the field assigned before updateMediaPath and
				// refreshMediaOption run.
				app.saveInt("ExternalMedia", (externalMediaEnabled ? 1 : 0));
        		updateMediaPath();
        		refreshMediaOption();
        		activity.refresh();
				}
    		else if (base_name.equals("Force English")) getDataStore().setForceEnglish(name_in.equals("YES"));
			else if (base_name.equals("Message Alerts"))
				{
				getDataStore().setMessageAlerts(name_in.equals("YES"));
				// The request is made only on API 33 and later, only when the permission is not
				// yet granted, and only when the system does not suggest showing a rationale. When
				// a rationale is suggested, no request is made here. The result arrives under
				// request code 1234.
				if (name_in.equals("YES") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
						ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
						!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS))
					{
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1234);
					}
				}
			else if (base_name.equals("Badge")) getDataStore().setBadge(name_in.equals("YES"));
			else if (base_name.equals("Notify Total Due Count")) getDataStore().setNotifyTotalDueCount(app.parseInt(name_in));
			else if (base_name.equals("Notify One Deck Due Count")) getDataStore().setNotifyOneDeckDueCount(app.parseInt(name_in));
			else if (base_name.equals("Notify Deck On/Off")) { ((Deck2)item.getObject()).getSettings().setNotifyOff(!name_in.equals("YES")); }
			else if (base_name.equals("Push Back Days")) pushBackDays = app.parseFloat(name_in);
			else if (base_name.equals("Push Back Deck")) { ((Deck2)item.getObject()).setPushBack(name_in.equals("YES")); }
			else if (base_name.equals("First Day of Week"))
				{
				// Sunday is 0 and Saturday is 6. An unrecognised day falls back to 0.
				getDataStore().setFirstDayOfWeek((name_in.equals("Sunday") ? 0 : name_in.equals("Monday") ? 1 : name_in.equals("Tuesday") ? 2 : name_in.equals("Wednesday") ? 3 : name_in.equals("Thursday") ? 4 : (name_in.equals("Friday") ? 5 : (name_in.equals("Saturday") ? 6 : 0))));
				}
			else if (base_name.equals("Exclude Slideshow Time")) getDataStore().setExcludeSlideshowTime(name_in.equals("YES"));
			else if (base_name.equals("Deck for Deck Stats All Dir"))
				{
    			((Deck2)item.getObject()).getSettings().setStatsAllDirections(name_in.equals("YES"));
				}
            else if (base_name.startsWith("Drawing "))
                {
                // Only the final character is read, so drawing slots are numbered 1 to 9. For
                // example, "Drawing 3" sets slot 2.
                n = app.parseInt(base_name.substring(base_name.length() - 1));
                deck2.getSettings().setDrawing(n - 1, (name_in.equals("YES") ? 1 : 0));
				deck2.getSettings().setDefaultDrawing(false);
                archived = true; }
            else if (base_name.equals("Pen Width"))
                {
				getDataStore().setPenWidth((name_in.equals("Thin") ? 1 : (name_in.equals("Thick") ? 2 : 0)));
				archived = true;
				}
			else if (base_name.equals("Paint Background"))
                {
				getDataStore().setPaintBackground((name_in.equals("Light") ? 1 : (name_in.equals("Strong") ? 2 : (name_in.equals("Off") ? 3 : 0))));
				archived = true;
				}
			else if (base_name.equals("Paint Full Screen")) { getDataStore().setPaintFullScreen(name_in.equals("YES")); archived = true; }
			else if (base_name.equals("Paint Show Undo")) { getDataStore().setPaintHideUndo(!name_in.equals("YES")); archived = true; }
			else if (base_name.equals("Paint Show Eraser")) { getDataStore().setPaintHideEraser(!name_in.equals("YES")); archived = true; }
			else if (base_name.equals("Paint Double Tap to Clear")) { getDataStore().setPaintDoubleTapToClear(name_in.equals("YES")); archived = true; }
			else if (base_name.equals("Browse Mode")) { currentDeck.setBrowseMode(name_in.equals("YES")); }
			else if (base_name.equals("Advanced Layout"))
				{
				currentDeck.getSettings().setAdvancedLayout(name_in.equals("YES"));
				// Branches on the value read back from the settings. The layout is prepared before
				// its options are added and before the sub-layout screen loads.
				if (currentDeck.getSettings().isAdvancedLayout())
					{
					currentDeck.prepareLayout();
					addLayoutOptions(currentDeck);
	                activity.loadScreen("Deck Options - SubLayout Top");
					}
	            else
	            	{
	            	activity.loadScreen("Deck Options - Adv");
	            	}
				}
//---------------------------------------------------------------------------
//          Study Options
//---------------------------------------------------------------------------

            else if (base_name.equals("Show Streak") || base_name.equals("Other Streak"))
                {
                // "All" gives 0 and "= 0" gives 1. Anything else gives 1 plus its last digit, so a
                // choice ending in "3" gives 4.
                if (name_in.equals("All")) n = 0;
                else if (name_in.equals("= 0")) n = 1;
                else n = 1 + app.parseInt(name_in.substring(name_in.length() - 1));
                if (base_name.equals("Show Streak")) studyDeck.setStreakFilter(n);
                else studyDeck.getSettings().setOtherStreakFilter(n);
                categoryDeck.applyFilters();
                }
            else if (base_name.equals("Show Interval") || base_name.equals("Other Interval"))
                {
                if (name_in.equals("All")) n = 0;
				else if (name_in.equals("Pending / New")) n = 400;
				else if (name_in.equals("Active")) n = 401;
				else if (name_in.endsWith("Target")) n = 402;
                else n = app.parseInt(name_in.substring(0, name_in.length() - 5).substring(2));
                if (base_name.equals("Show Interval")) studyDeck.getSettings().setIntervalFilter(n);
                else studyDeck.getSettings().setOtherIntervalFilter(n);
                categoryDeck.applyFilters();
                }
            else if (base_name.equals("Show Percent Correct"))
                {
                if (name_in.equals("All")) n = 0;
                else if (name_in.equals("= 0%")) n = 1;
                else n = 1 + app.parseInt(name_in.substring(name_in.length() - 3, name_in.length() - 2));
                studyDeck.setPercentCorrectFilter(n);
                categoryDeck.applyFilters();
                }
            else if (base_name.equals("Show Excluded"))
                {
                // "All" gives 1, "Excluded Only" gives 2, and anything else gives 0. The older
                // "Show Excluded Old" / "Show Known" names below map onto the same codes.
                if (name_in.equals("All")) n = 1;
                else if (name_in.equals("Excluded Only")) n = 2;
                else n = 0;
                studyDeck.setExcludedFilter(n);
                categoryDeck.applyFilters();

                if (applyToAllDecks2)
                	{
					// Each deck returned is given the same filter and re-filtered. studyDeck was
					// already handled above.
					ArrayList<Deck2> decks2 = (ArrayList<Deck2>) Deck2.filterDecks(decks, true, false, true, 0, false);

                	for (Deck2 deck : decks2)
                		{
                    	deck.setExcludedFilter(n);
                    	deck.applyFilters();
                		}
                	}
				}
            else if (base_name.equals("Show Flagged"))
                {
                n = 0;
                if (name_in.equals("Flagged Only")) n = 1;
                else if (name_in.equals("Hide Flagged")) n = 2;
                studyDeck.setFlaggedFilter(n);
                categoryDeck.applyFilters();

                if (applyToAllDecks2)
                	{
					ArrayList<Deck2> decks2 = (ArrayList<Deck2>) Deck2.filterDecks(decks, true, false, true, 0, false);

                	for (Deck2 deck : decks2)
                		{
                    	deck.setFlaggedFilter(n);
                    	deck.applyFilters();
                		}
                	}
				}
            else if (base_name.equals("Show Review Count"))
                {
				n = 0;
                // "All" keeps n at 0. A count ending in digit d gives d + 1, so a choice ending in
                // "3" gives 4.
                if (name_in.equals("All")) ;
                else if (name_in.equals("Hide Answered")) n = 1;
                else if (name_in.equals("Answered Only")) n = 2;
                else n = 2 + (app.parseInt(name_in.substring(name_in.length() - 1)) - 1);
                studyDeck.getSettings().setReviewCountFilter(n);
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Show Max Cards"))
                {
                n = app.parseInt(name_in);
                studyDeck.getSettings().setMaxCards(n);
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Range of Cards"))
                {
                studyDeck.getSettings().setRangeEnabled(name_in.equals("YES"));
				// The range start is raised to at least 1. If the end is below the start, it
				// becomes start + 9, so a start of 1 gives cards 1 to 10.
				if (studyDeck.getSettings().getRangeFrom() < 1) studyDeck.getSettings().setRangeFrom(1);
				if (studyDeck.getSettings().getRangeTo() < studyDeck.getSettings().getRangeFrom()) studyDeck.getSettings().setRangeTo(studyDeck.getSettings().getRangeFrom() + 9); // default range to 10 cards
                categoryDeck.applyFilters();
                activity.loadScreen(studyDeck.getSettings().isRangeEnabled() ? "Range of Cards On" : "Range of Cards Off");
				}
			else if (base_name.equals("Range Apply After"))
				{
                studyDeck.getSettings().setRangeApplyAfter(name_in.equals("YES"));
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Range From Card"))
                {
                studyDeck.getSettings().setRangeFrom(app.parseInt(name_in));
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Range To Card"))
                {
                studyDeck.getSettings().setRangeTo(app.parseInt(name_in));
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Other Statistics Set"))
                {
                n = app.parseInt(name_in);
				// The screen shows one-based numbers and the setting stores them zero-based, so
				// "1" is stored as 0.
				studyDeck.getSettings().setOtherStatisticsSet(n - 1);
				}
            else if (base_name.equals("Show Excluded Old") || base_name.equals("Show Known"))
                {
                n = 0;
                if (name_in.equals("Yes")) n = 1;
				else if (name_in.equals("All Cards")) n = 1;
                else if (name_in.equals("Excluded Only")) n = 2;
                else if (name_in.equals("Known Cards")) n = 2;
                studyDeck.setExcludedFilter(n);
                categoryDeck.applyFilters();
                }
            else if (base_name.equals("Show Flagged Only"))
                {
				n = (name_in.equals("YES") ? 1 : 0);
                studyDeck.setFlaggedFilter(n);
                categoryDeck.applyFilters();
                }
			else if (base_name.equals("Category And / Or"))
                {
                studyDeck.setCategoryOr(name_in.equals("Or"));
                categoryDeck.applyFilters();
				}
            else if (base_name.startsWith("Select Cat Toggle"))
                {
                // The final character of the item name is a one-based category slot, so "... 2"
                // gives index 1. A null object on the item marks the uncategorized row, which is
                // handled by setUncategorizedHidden below.
                int index = app.parseInt(base_name.substring(base_name.length() - 1)) - 1;
                Category category = (Category)item.getObject();
                if (category != null)
                	{
					if (name_in.equals("YES")) studyDeck.selectCategory(category);
					else studyDeck.deselectCategory(category);

					// apply the same choice to categories of the same name in every source deck
					if (categoryDeck.getDeckType() == 3)
						{
						Collection<?> decks = categoryDeck.getSourceDecks();
						for (Iterator iterator = decks.iterator(); iterator.hasNext(); )
							{
							Collection<?> categories = ((Deck2)iterator.next()).getCategories(index);
							for (Iterator iterator2 = categories.iterator(); iterator2.hasNext(); )
								{
								Category category2 = (Category)iterator2.next();
								if (category2.getName().equals(category.getName()))
									{
									if (name_in.equals("YES")) studyDeck.selectCategory(category2);
									else studyDeck.deselectCategory(category2);
									}
								}
							}

						activity.refresh();
						}
                	}
                else studyDeck.setUncategorizedHidden((name_in.equals("NO")), index);
                categoryDeck.applyFilters();
				}
            else if (base_name.startsWith("Cat X And / Or"))
                {
                int index = app.parseInt(base_name.substring(base_name.length() - 1)) - 1;
                studyDeck.setCategoryAnd(name_in.equals("And"), index);
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Show Streak GT"))
                {
                studyDeck.getSettings().setStreakGreater(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Show Interval GT"))
                {
                studyDeck.getSettings().setIntervalGreater(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Show Review Count LT"))
                {
                studyDeck.getSettings().setReviewCountLess(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Other Streak GT"))
                {
                studyDeck.getSettings().setOtherStreakGreater(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Other Interval GT"))
                {
                studyDeck.getSettings().setOtherIntervalGreater(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Show Side First"))
                {
                int side = 0;
                if (name_in.equals("Side 2")) side = 1;
				else if (name_in.equals("Random")) side = 2;
				else if (name_in.equals("Alternate")) side = 3;

				currentDeck.getSettings().setSideFirst(side);

                // The side is copied to other decks only in basic mode, when the deck is linked
                // and belongs to a group. Group id 0 means no group.
                if (basicMode && currentDeck.getSettings().isLinked() && currentDeck.getGroupId() != 0)
                	{
                	ArrayList<Deck2> decks2 = (ArrayList<Deck2>) Deck2.listDecks(decks, true, false, true);
                	for (Deck2 deck : decks2)
                		{
                		if (deck.getGroupId() == currentDeck.getGroupId()) deck.getSettings().setSideFirst(side);
                		}
                	}
				}

//---------------------------------------------------------------------------
//      Other Deck Options
//---------------------------------------------------------------------------
        		
    		else if (base_name.equals("Font Size 1")) applyDeckSetting(new MenuItem("Font Size 1", null, null, null, null, null), name_in, null, null, false); 
			else if (base_name.equals("Repeat Missed")) applyDeckSetting(item, name_in.equals("YES") ? "Yes" : "No", null, null, true);
			else if (base_name.equals("MC Play Answer")) applyDeckSetting(item, name_in.equals("YES") ? "On" : "Off", null, null, true);
            else if (base_name.equals("Text Colors_"))
                {
				deck2.getSettings().setCustomTextColors(name_in.equals("Custom"));

				if (name_in.equals("Custom"))
					{
					ScreenDef screen_def = (ScreenDef)buttonsByName.get("Text Colors Custom");
					app.setNextScreen(screen_def, customColors);
					app.startActivity(activity, ScreenActivity.class);
					}
				}
			else if (base_name.equals("Auto Shut-Off"))
                {
                if (name_in.equals("Disabled")) { getDataStore().setAutoShutOff(0); }
                else { String s = name_in.substring(0, 2); getDataStore().setAutoShutOff(app.parseInt(s)); }
                }
			else if (base_name.equals("Slide Show Repeat")) getDataStore().setSlideShowRepeat(name_in.equals("YES"));
    		else if (base_name.equals("Deck Name"))
    			{
    			// An empty or null name is ignored for existing decks. Only a deck whose id is -1
    			// accepts it.
    			if (name_in == null || name_in.length() == 0) { if (currentDeck.getId() != -1) { return; } }
				// Names longer than 200 characters are cut and then trimmed. Shorter names are
				// kept as typed, including surrounding spaces.
				if (name_in != null && name_in.length() > 200) name_in = name_in.substring(0, 200).trim();
				currentDeck.setName(name_in);
    			}
    		else if (base_name.equals("Deck Code"))
    			{
    			if (name_in != null) name_in = name_in.trim();
				currentDeck.setCode(name_in);
    			}
            else if (base_name.equals("Combo Type 2"))
				{
                currentDeck.setComboType2(name_in.equals("YES"));
                }
            else if (base_name.equals("Combo Edit Source Deck"))
            	{
            	Deck2 deck_temp = (Deck2)item.getObject();
            	Collection<?> decks = (currentDeck.isFolder() ? currentDeck.getFolderDecks() : currentDeck.getSourceDecks());

            	// Toggles membership: folders use their folder decks, other decks their source
            	// decks.
            	if (decks.contains(deck_temp)) currentDeck.removeSourceDeck(deck_temp, true); else currentDeck.addSourceDeck(deck_temp, true);
            	}
            else if (base_name.equals("Folder Edit Source Deck"))
            	{ moveCategory((Deck2)item.getObject(), currentDeck); }
    		else if (base_name.equals("Media Dir"))
    			{
    			if (name_in != null) name_in = name_in.trim();
    			currentDeck.setMediaDir(name_in);
    			}
    		else if (base_name.equals("Media Deck"))
    			{
    			// Cleared first so that no match leaves no media deck. If several decks share the
    			// name, the last one listed wins.
    			currentDeck.setMediaDeckId(0);					// if not found below then no media deck
				ArrayList<Deck2> decks2 = (ArrayList<Deck2>) Deck2.listDecks(decks, true, false, true);
    			for (Deck2 deck : decks2) {  if (deck.getName().equals(name_in)) currentDeck.setMediaDeckId(deck.getId()); }
    			}
            else if (base_name.equals("Description"))
            	{
            	// Same rule as the deck name, with a cap of 150 characters. The trim happens only
            	// when the cap is hit.
            	if (name_in != null && name_in.length() > 150) name_in = name_in.substring(0, 150).trim();
    			currentDeck.setDescription(name_in);
            	}
            else if (base_name.equals("Notes"))
            	{
            	// Capped at 500 characters, trimmed only when cut.
            	if (name_in != null && name_in.length() > 500) name_in = name_in.substring(0, 500).trim();
    			currentDeck.setNotes(name_in);
            	}
            else if (base_name.equals("Author"))
            	{
            	// Capped at 30 characters, trimmed only when cut.
            	if (name_in != null && name_in.length() > 30) name_in = name_in.substring(0, 30).trim();
    			currentDeck.setAuthor(name_in);
            	}
				
            else if (base_name.startsWith("Clear Progress"))
            	{
            	// The name ends in a digit from 1 to 4, which maps to slots 0 to 3 of the
            	// four-slot array. A digit 0 is clamped to slot 0.
            	n = app.parseInt(base_name.substring(base_name.length() - 1)) - 1;		// last digit to index 
            	if (n < 0) n = 0;
				clearProgress[n] = name_in.equals("YES");
				// With applyToAllDecks set, slot 1 always mirrors slot 0 after any change.
				if (applyToAllDecks) clearProgress[1] = clearProgress[0];
				}
            else if (base_name.startsWith("Clear Exclude Status"))
            	{
            	n = app.parseInt(base_name.substring(base_name.length() - 1)) - 1;		// last digit to index 
            	if (n < 0) n = 0;
				clearExclude[n] = name_in.equals("YES");
				// Same mirroring of slot 0 into slot 1 as for Clear Progress.
				if (applyToAllDecks) clearExclude[1] = clearExclude[0];
				}
            else if (base_name.equals("Clear Flag")) clearFlag = name_in.equals("YES");
            else if (base_name.equals("TTS Redownload Sounds")) ttsRedownloadSounds = name_in.equals("YES");
			else if (base_name.equals("No Parse Html")) { currentDeck.getSettings().setNoParseHtml(name_in.equals("YES")); }
			else if (base_name.equals("MathJax")) { currentDeck.getSettings().setMathJax(name_in.equals("YES")); }
			else if (base_name.equals("SLTop Show"))
				{
                Deck2 deck = (Deck2)item.getObject();
				deck.setSubLayoutTopShow((name_in.equals("YES") ? 1 : 0));
				// The layout is reset after the flag changes.
				deck.getLayout().reset();
				}
			else if (base_name.equals("Quiz Card Count")) currentDeck.getSettings().setQuizCardCount(app.parseInt(name_in));
			else if (base_name.equals("Quiz Time Limit")) currentDeck.getSettings().setQuizTimeLimit(app.parseInt(name_in));
			else if (base_name.equals("Quiz Pause")) currentDeck.getSettings().setQuizPauseOff(!name_in.equals("On"));
			else if (base_name.equals("Quiz Feedback")) currentDeck.getSettings().setQuizFeedbackOff(!name_in.equals("On"));

			else if (base_name.equals("Feedback Comment")) feedbackComment = (name_in == null || name_in.length() == 0 ? null : name_in);

			else if (base_name.equals("Alex User ID"))
                {
				// An empty string is stored as null. A sync thread starts only for a non-empty id,
				// and only while isShuffleOn is false.
				syncUserId = (name_in == null || name_in.length() == 0 ? null : name_in);

                if (syncUserId != null && isShuffleOn == false) { startSyncThread(syncUserId); }
                }
			else if (base_name.equals("Alex User Name"))
                {
				syncUserName = (name_in == null || name_in.length() == 0 ? null : name_in);
                }

//---------------------------------------------------------------------------
//		Choice screen
//---------------------------------------------------------------------------
           
            else if (base_name.equals("Choose the direction:"))
                {
                // The choice text ends in 0 or 1. Study mode 1 is disabled when side 2 is shown
                // first, and direction 0 turns spelling off when it is on.
                n = app.parseInt(name_in.substring(name_in.length() - 1)); // 0 for "Side 1 > Side 2", 1 for "Side 2 > Side 1"
                applyDeckSetting(new MenuItem("Show Side First", null, null, null, null, null), (n == 1 ? "Side 2" : "Side 1"), currentDeck, null, false);
				activity.getScreen().getItem("Study Mode 1").setEnabled(n != 1);
                if (n == 0 && currentDeck.getSettings().isSpelling()) applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "Off", currentDeck, null, false);
                activity.refresh();
				}
            else if (base_name.equals("Choose the study mode:"))
                {
                // The last character of the choice selects a mode from 0 to 3. Every branch sets
                // all three of spelling, multiple choice and quiz, so they never carry over from
                // the previous mode.
                n = app.parseInt(name_in.substring(name_in.length() - 1));
				if (n == 0)			// spelling, multiple choice and quiz off
					{
					applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Multiple Choice", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Quiz", null, null, null, null, null), "Off", currentDeck, null, false);
					}
				else if (n == 1)	// spelling
					{
					applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "On", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Multiple Choice", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Quiz", null, null, null, null, null), "Off", currentDeck, null, false);
                    currentDeck.setBrowseMode(false);	// make sure browse mode is off
					}
				else if (n == 2)	// multiple choice with quiz
					{
					applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Multiple Choice", null, null, null, null, null), "On", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Quiz", null, null, null, null, null), "On", currentDeck, null, false);
                    currentDeck.setBrowseMode(false);	// make sure browse mode is off
					}
				else if (n == 3)	// multiple choice
					{
					applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Multiple Choice", null, null, null, null, null), "On", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Quiz", null, null, null, null, null), "Off", currentDeck, null, false);
                    currentDeck.setBrowseMode(false);	// make sure browse mode is off
					}

				// Marked as changed for every value, including one outside 0 to 3 that changes no
				// mode.
				currentDeck.setStudyModeChanged(true);
    			}
				
//---------------------------------------------------------------------------
//		Text and Pen colors
//---------------------------------------------------------------------------
    			
    	 	else if (base_name.startsWith("Text Color "))
                {
    			n = app.parseInt(base_name.substring(base_name.length() - 1));
				// The one-based digit in the name becomes a zero-based color slot.
				deck2.getSettings().setTextColor(ColorValue.parse(name_in), n - 1);
                }
            else if (base_name.equals("All Text Color"))
                {
				// Slots 0 to 4 all receive the same color.
				for (int i = 0; i < 5; i++) deck2.getSettings().setTextColor(ColorValue.parse(name_in), i);
                }
			else if (base_name.equals("Pen Color"))
				{
				appConfig.setPenColor(ColorValue.parse(name_in));
				archived = true;
				}

//---------------------------------------------------------------------------
//		Color Audio (Taiwan)
//---------------------------------------------------------------------------

			else if (base_name.equals("Color Characters")) { appConfig.setColorCharacters(name_in.equals("YES")); }
			else if (base_name.equals("Color Pinyin")) { appConfig.setColorPinyin(name_in.equals("YES")); }
			else if (base_name.equals("Tocfl Trad Simp")) { appConfig.setTocflTradSimp((name_in.equals("Simplified") ? 0 : (name_in.equals("Traditional") ? 1 : (name_in.equals("Simplified + Trad.") ? 2 : 3)))); }
			else if (base_name.equals("Tocfl Location Exam")) { appConfig.setTocflLocationExam(name_in.equals("Taiwan / TOCFL")); } 
    	 	else if (base_name.startsWith("Tone Color "))
                {
                n = app.parseInt(base_name.substring(base_name.length() - 1));
				// The digit is passed unchanged, without the minus one used for text colors.
				appConfig.setToneColor(ColorValue.parse(name_in), n);
                }

            else
				{
				// Unmatched names are only logged, and nothing is stored.
				app.log("Unknown item name in screenSetValue: " + base_name);
				}
			}
		}

}
