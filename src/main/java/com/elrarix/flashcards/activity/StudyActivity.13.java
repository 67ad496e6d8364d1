package com.elrarix.flashcards.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anim.CardAnimations;
import app.base.BaseActivity;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.card.CardItem;
import model.Deck;
import app.card.Deck2;
import app.card.PresetTable;
import app.card.Preferences;
import table.TableRow;

public class StudyActivity extends BaseActivity {
	private Deck studySettings;
	private Deck2 session;
	private AppUtils utils;
	private AppSettings appSettings;
	private PresetTable cardScheduler;
	private Preferences preferences;

	private Bitmap[] cachedBitmaps = new Bitmap[10];
	private boolean backgroundSet, browseBlocked, autoPlayEnabled, answerSaved;
	private boolean autoAdvance2, autoAdvance3, flagEnabled, audioLooping, needsReset;
	private boolean flipped2, animationsEnabled2;
	private String audioPath;
	private double fadeLevel;
	private double cardStartTime, audioStartTime;
	private double animationSeconds2;
	private FrameLayout blackOverlay;
	private int lastCardIndex, cardIndex3, cardIndex4;
	private ImageView flagIcon;
	private View dividerView;
	private int cardPosition, answerCount;
	
	private class FadingTextView extends TextView {
		public FadingTextView(Context context) { super(context); }
		
		public void setTextAlpha(int alpha) {
			ColorStateList textColors = getTextColors();
			setTextColor(textColors.withAlpha(alpha));
		}
		
		@Override
		public boolean onSetAlpha(int alpha) {
			ColorStateList textColors = getTextColors();
			setTextColor(textColors.withAlpha(alpha));
			return true;
		}
		
	}
	
	private void updateFlagButton(CardItem card) {
		if (isFlagEnabled(8)) {
			boolean isNew = (card != null && card.isNewCard());
			ImageButton button = findActionButton(8);
			String resName = "button_flag_" + (isNew ? "on" : "off") + "_" + Deck.colorSuffix(studySettings.getColorScheme());
			button.setImageResource(utils.getDrawableId(this, resName));
			button.setAlpha(isNew ? 150 : button.getId());
			flagIcon.setVisibility(visibilityOf(false));
		}
	}
	
	private void handleDialogChoice(TableRow selectedItem) {
		// The dialog is closed before the chosen item opens.
		selectedItem.getTable().getDialog().dismiss();
		openSelectedText((CardAnimations.Item)selectedItem.getTag());
	}
	
	private FadingTextView createLabel(Context context, String text, int sizeInSp, int textColor, int bgColor, int gravity, boolean bold) {
		FadingTextView labelView = new FadingTextView(context);
		if (text != null)
			labelView.setText(text);
		// A size of 0 selects the default 26, and the scaled value is applied as raw pixels.
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (sizeInSp == 0) ? utils.scaledSize(26) : utils.scaledSize(sizeInSp));
		labelView.setTextColor(textColor);
		labelView.setBackgroundColor(bgColor);
		labelView.setGravity(gravity);
		if (bold)
			labelView.setTypeface(null, Typeface.BOLD);
		labelView.setSingleLine();
		return labelView;
	}
	
	private void updateBackgroundImage(RelativeLayout contentLayout) {
		int bitmapIndex;
		
		if (backgroundSet) {
			boolean showDark = utils.isDarkMode();
			// Slot 0 holds the dark bitmap and slot 1 the light one; a bitmap is built only when
			// the current mode's slot is empty.
			bitmapIndex = showDark ? 0 : 1;			
			if (cachedBitmaps[bitmapIndex] == null) {
				recycleCardBitmaps();
				cachedBitmaps[bitmapIndex] = buildCardBitmap(cardIndex4 - 1, showDark);
			}
			ImageView imageView = (ImageView)contentLayout.findViewById(3);
			imageView.setImageBitmap(cachedBitmaps[bitmapIndex]);
		}
		
		// Hidden first so it stays hidden when there is no card or the color is fully transparent.
		View preferredView = contentLayout.findViewById(4);
		preferredView.setVisibility(View.GONE);
		CardItem currentItem = pickCurrentCard();
		if (currentItem != null) {
			int cardColor = cardScheduler.getColor(cardPosition, cardIndex3, cardIndex4);
			// only shown when the color is not fully transparent
			if ((cardColor & 0xFF000000) != 0) {
				if (studySettings.getCardStyle() == 2) {
					// Style 2 uses a shaped background, so its paint is tinted to keep the shape.
					Paint paint = ((ShapeDrawable)preferredView.getBackground()).getPaint();
					paint.setColor(cardColor);
				} else
					preferredView.setBackgroundColor(cardColor);
				preferredView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void updateCorrectButton(CardItem currentCard) {
		if (isFlagEnabled(13)) {
			boolean isCorrect = (currentCard != null && currentCard.isMarkedCorrect(0));
			ImageButton correctButton = findActionButton(13);
			correctButton.setImageResource(utils.getDrawableId(this, "button_correct_" + (isCorrect ? "g" : "") + Deck.colorSuffix(studySettings.getColorScheme())));
			correctButton.setAlpha(isCorrect ? 255 : correctButton.getId());
		}
	}
	
	private void goToCardList() {
		// When browsing is blocked the button only fades and the list is not opened.
		if (browseBlocked)
			fadeButton(findActionButton(12));
		if (browseBlocked)
			return;
		// An unsaved answer is recorded before leaving for the list.
		if (session.savesOnExit() && (pickCurrentCard() != null) && !answerSaved)
			selectAnswer(null);
		
		autoAdvance2 = true;
		appSettings.editable = false;
		utils.prepareCardList(pickCurrentCard(), session, answerCount + 1, null, null, false);
		utils.openActivity(this, CardListActivity.class);
	}
	
	private AlphaAnimation createFadeAnimation2(boolean fadeIn, boolean oneStep) {
		// base duration in milliseconds from the speed setting
		int duration;
		switch (preferences.getAnimationSpeed()) {
			case 0: duration = 450; break;
			case 1: duration = 375; break;
			case 2: duration = 300; break;
			// Near-instant, but the screen-size term is still added.
			case 3: duration = 1; break;
			case 4: duration = 525; break;
			default: duration = 450;
		}
		if (session.hasFixedFade() || (appSettings.basicMode && utils.getPackageName().equals("com.example.partner.edition") && session.getOptions().isFixedFade()))
			duration = 375;
		// Adds a screen-size term interpolated from the 3.15–8.21 range onto 0–60 ms, so speed 0
		// gives 450 ms plus up to 60 ms.
		int totalDuration = duration + (int)utils.interpolate(utils.getScreenSize(), 3.15f, 8.21f, 0.f, 60.f);
		// The compound assignment truncates back to int, so 450 ms becomes 315 ms for fade-out.
		if (!fadeIn)
			totalDuration *= 0.7;
		AlphaAnimation alphaAnimation = (oneStep ? new AlphaAnimation(1, 0) : new AlphaAnimation(0, 1));
		alphaAnimation.setDuration(totalDuration);
		// A two-step fade-out waits one full duration before starting, so the whole effect lasts
		// twice as long.
		if (!oneStep && !fadeIn)
			alphaAnimation.setStartOffset(totalDuration);
		// Stored in seconds and doubled for fade-out: 300 ms out gives 0.6 s.
		animationSeconds2 = (fadeIn ? totalDuration / 1000.0 : 2 * totalDuration / 1000.0);
		return alphaAnimation;
	}
	
}
