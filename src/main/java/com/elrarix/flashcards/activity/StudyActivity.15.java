package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.base.BaseActivity;

import app.card.CardItem;
import card.Deck;
import app.card.Deck2;
import app.card.Preferences;

import app.settings.AppUtils;

public class StudyActivity extends BaseActivity {

    private WebView webView;
    private boolean cardEdited;
    private Deck2 session;
    private boolean animationsEnabled;
    private ImageView infoIcon;
    private ImageView alarmIcon;
    private ImageView backImage;
    private boolean pendingAlert;
    private double animationSeconds2;
    private boolean audioEnabled;
    private Deck2 activeDeck;
    private int cardPosition;
    private int cardCount;
    private boolean swipeActive;
    private int ttsRetries;
    private int activeTtsIndex;
    private double alarmTime;
    private Deck studySettings;
    private double swipeStartX;
    private AppUtils utils;
    private double swipeStartY;
    private ImageView imageView;
    private Preferences preferences;
    private double cardStartTime;
    private RelativeLayout rootLayout;
    private ImageView frontImage;
    private boolean audioLooping;
    private RelativeLayout imageLayout;
    private int scrollSpeed;
    private Bitmap cardBitmap;
    private boolean autoAdvance;
    private boolean reverseEnabled;
    private TextToSpeech[] ttsEngines = new TextToSpeech[5];

    private void updateInfoButton(CardItem card) {
        if (this.isOptionOn(10)) {
            // Info counts as on only when there is a card and its question text is not null.
            boolean infoOn = card == null || card.getQuestionText() == null ? false : true;
            ImageButton button = this.findActionButton(10);
            // The drawable name joins the on or off state with the style, as in "button_info_on_"
            // plus the style text.
            button.setImageResource(this.utils.getDrawableId(this, "button_info_" + (infoOn ? "on" : "off") + "_" + Deck.describe(this.studySettings.getStyle())));
            int alpha = infoOn ? 150 : button.getId();
            // dimmed when the card has no info
            if(!infoOn) {
                alpha = ((int)(((float)alpha) * 0.6));
            }

            button.setAlpha(alpha);
            this.infoIcon.setVisibility(this.visibilityOf(false));
        }
    }

    private void onAlarmTriggered(CardItem card, double triggerTime) {
        // ignore alarms that were scheduled for an earlier card
        if(triggerTime == this.alarmTime && card == this.pickCurrentCard()) {
            if(this.canShowSummary() && (this.activeDeck.getAlarm().isPersistent() || this.session.isReady())) {
                this.selectAnswer(null);
            }

            // The icon is created once and reused by later alarms.
            if(this.alarmIcon == null) {
                // The icon's vertical offset depends on the layout mode: 63 for modes 1 and 3, 23
                // for modes 2 and 4, otherwise 15.
                int bottom = this.studySettings.getLayoutMode() == 1 || this.studySettings.getLayoutMode() == 3 ? 63 : (this.studySettings.getLayoutMode() == 2 || this.studySettings.getLayoutMode() == 4 ? 23 : 15);
                this.alarmIcon = new ImageView(this);
                this.alarmIcon.setImageResource(this.utils.getDrawableId(this, this.studySettings.hasFlag(0) ? "general_alarm_white" : "general_alarm_black"));
                this.rootLayout.addView(this.alarmIcon, this.utils.buildLayoutParams(57, 57, 14, 0, 10, 0, 0, 0, bottom, 0));
            }

            this.fadeImage(this.alarmIcon, 0xFE, 0xFF, 1);
            // The second fade runs one second after the first.
            this.utils.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    StudyActivity.this.fadeImage(StudyActivity.this.alarmIcon, 0xFF, 0, 500);
                }
            }, 1000);
            if(this.activeDeck.getAlarm().vibrates()) {
                Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
                if(vibrator != null) {
                    vibrator.vibrate(100);
                }
            }

            // Only persistent alarms leave an alert pending.
            if(this.activeDeck.getAlarm().isPersistent()) {
                this.pendingAlert = true;
            }
        }
    }

    /**
     * Base length in milliseconds per speed setting: 3 gives 1, 1 gives 175, 2 gives 150, 4 gives
     * 225, any other value 200.
     */
    private AnimationSet buildTransitionAnimation(boolean backward, boolean outgoing) {
        int animationDuration = this.preferences.getAnimationSpeed() == 3 ? 1 : this.preferences.getAnimationSpeed() == 1 ? 175 : this.preferences.getAnimationSpeed() == 2 ? 150 : this.preferences.getAnimationSpeed() == 4 ? 225 : 200;
        // longer on larger screens
        animationDuration += ((int)this.utils.scale(this.utils.getDensity(), 3.15f, 8.21f, 0f, 60f));
        // Passing true makes every child animation share the interpolator set below, accelerating
        // out and decelerating in.
        AnimationSet set = new AnimationSet(true);
        if(outgoing) {
            set.setInterpolator(new AccelerateInterpolator());
        }
        else {
            set.setInterpolator(new DecelerateInterpolator());
        }

        Animation flip = new FlipAnimation(backward, outgoing);
        flip.setDuration(((long)animationDuration));
        // The incoming half waits one full duration so it starts only when the outgoing half has
        // finished.
        if(!outgoing) {
            flip.setStartOffset(((long)animationDuration));
        }

        set.addAnimation(flip);
        // Scales width only, about the horizontal centre, so the card narrows to a line and widens
        // again.
        ScaleAnimation scale = outgoing ? new ScaleAnimation(1f, 0f, 1f, 1f, 1, 0.5f, 1, 0f) : new ScaleAnimation(0f, 1f, 1f, 1f, 1, 0.5f, 1, 0f);
        scale.setDuration(((long)animationDuration));
        if(!outgoing) {
            scale.setStartOffset(((long)animationDuration));
        }

        set.addAnimation(scale);
        // outgoing and incoming halves together, in seconds
        this.animationSeconds2 = ((double)animationDuration) / 1000.0 * 2.0;
        // With animations disabled no listener is attached, so onAnimationDone is not called from
        // here.
        if(this.animationsEnabled) {
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    StudyActivity.this.onAnimationDone(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        return set;
    }

}
