/*
 * Lets the user edit one color with sliders and reports the result through a callback when the
 * screen pauses. onCreate reads its inputs from the shared AppUtils list and builds a row for red,
 * green and blue, a row that moves all three together and, optionally, an opacity row. Slider
 * moves and label or value taps all end in onColorChanged, which repaints the preview and sets
 * colorChanged. onPause reports the color from the current slider positions, but only once some
 * slider has moved. The 0–100 slider positions correspond to the color's components multiplied by
 * 100.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.elrarix.flashcardslite.R;

import app.base.BaseActivity;
import app.base.FooterView;

import app.settings.AppSettings;
import app.settings.AppUtils;

import callback.ResultCallback;

import app.util.ColorValue;

public class ColorPickerActivity extends BaseActivity {
    private final AppSettings appContext = AppSettings.getInstance();
    private final AppUtils uiHelper = AppUtils.getInstance();
    /**
     * Invoked from onPause with the picked ColorValue and callbackArg, which is passed back
     * exactly as it was received.
     */
    private ResultCallback resultCallback;
    private Object callbackArg;
    private ColorValue initialColor;
    /**
     * When false, the opacity row is never built and every color this class builds passes 100 as
     * its alpha argument.
     */
    private boolean hasOpacity;
    private FooterView titleBar;
    private RelativeLayout previewView;
    private SeekBar redBar;
    private SeekBar greenBar;
    private SeekBar blueBar;
    private SeekBar allBar;
    private SeekBar opacityBar;
    private TextView redValueText;
    private TextView greenValueText;
    private TextView blueValueText;
    private TextView allValueText;
    private TextView opacityValueText;
    /**
     * Starts false and is never cleared once set. It keeps the opacity bump in onColorChanged to
     * one time and gates the report in onPause.
     */
    private boolean colorChanged;

    /**
     * Tags are set in onCreate: labels carry their row index (0–2 and 4 for opacity) and value
     * texts carry row+5 (5–7 and 9). Row 3 has no tag, so tag 4 and tag 9 both fall to opacityBar.
     * Labels step down by one and values step up by one. For example, tapping the "Green" label
     * (tag 1) lowers greenBar by 1, and tapping the opacity value (tag 9) raises opacityBar by 1.
     */
    private void onAdjustClicked(View v) {
        int adjustTag = ((Integer)v.getTag()).intValue();
        SeekBar sb;
        if (adjustTag == 0 || adjustTag == 5) sb = redBar;
        else if (adjustTag == 1 || adjustTag == 6) sb = greenBar;
        else if (adjustTag == 2 || adjustTag == 7) sb = blueBar;
        else sb = opacityBar;
        int adjustVal = adjustTag <= 4 ? -1 : 1;
        // ProgressBar clamps the new value to 0..max. The listener then runs onColorChanged, which
        // redraws the preview.
        sb.setProgress(sb.getProgress() + adjustVal);
        }

    private void onColorChanged(SeekBar sbChanged, int val, boolean fromUser) {
        // On the first change, an opacity of 0 is raised to 100 so the preview is not fully
        // transparent. colorChanged is set before setProgress because that call re-enters this
        // method; the flag stops the re-entered call from repeating the bump.
        if (opacityBar.getProgress() == 0 && !colorChanged) {
            colorChanged = true;
            opacityBar.setProgress(100);
            }
        colorChanged = true;
        // Each of these setProgress calls re-enters this method for that bar, so the red, green
        // and blue value texts update through those nested calls.
        if (sbChanged == allBar) {
            redBar.setProgress(sbChanged.getProgress());
            greenBar.setProgress(sbChanged.getProgress());
            blueBar.setProgress(sbChanged.getProgress());
            }

        // The color is rebuilt from the current bar positions rather than from val, so it always
        // reflects all bars at once.
        ColorValue pickedColor = new ColorValue(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress(),
                    hasOpacity ? opacityBar.getProgress() : 100, 100);
        previewView.setBackgroundColor(pickedColor.toInt());
        // Only the moved bar's text is rewritten. The All text is never updated here.
        if (sbChanged == redBar) redValueText.setText("" + redBar.getProgress());
        if (sbChanged == greenBar) greenValueText.setText("" + greenBar.getProgress());
        if (sbChanged == blueBar) blueValueText.setText("" + blueBar.getProgress());
        if (sbChanged == opacityBar) opacityValueText.setText("" + opacityBar.getProgress());
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (abortCreate) return;

        // The caller must fill the shared list in this order before starting the activity: initial
        // ColorValue, Boolean opacity flag, callback argument, ResultCallback. The list is cleared
        // right afterwards.
        initialColor = (ColorValue)uiHelper.getList().get(0);
        hasOpacity = ((Boolean)uiHelper.getList().get(1)).booleanValue();
        callbackArg = uiHelper.getList().get(2);
        resultCallback = (ResultCallback)uiHelper.getList().get(3);
        uiHelper.getList().clear();

        LinearLayout topView = new LinearLayout(this);
        topView.setOrientation(LinearLayout.VERTICAL);

        titleBar = new FooterView(this, "Choose Color", true, 11, 0, null);
        topView.addView(titleBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setTitle(titleBar.getTitle());

        int adjustButtonColor = Color.BLACK;
        // Text uses black unless a background image is set and isContrasting reports that mid-gray
        // contrasts with the background color, in which case it uses white.
        if (appContext.getPreferences().getBackground().getImage() != null) {
            if (uiHelper.isContrasting(new ColorValue(0xff808080), new ColorValue(appContext.getPreferences().getBackground().getColor())))
                    adjustButtonColor = Color.WHITE;
            }

        RelativeLayout colorPaneView = new RelativeLayout(this);
        colorPaneView.setBackgroundColor(Color.BLACK);
        topView.addView(colorPaneView, uiHelper.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    1, 30, 30, 30, 10));

        RelativeLayout transparentView = new RelativeLayout(this);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // The bitmap is tiled across the pane beneath the preview, so a color with reduced opacity
        // shows this pattern through it.
        BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.general_alpha_back, opts));
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        transparentView.setBackgroundDrawable(bd);
        colorPaneView.addView(transparentView, uiHelper.createRelativeParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    0, 0, 0, 0, 8, 8, 8, 8));

        previewView = new RelativeLayout(this);
        previewView.setBackgroundColor(initialColor.toInt());
        // This uses the same layout parameters as the tiled layer, so the preview covers exactly
        // that area.
        colorPaneView.addView(previewView, uiHelper.createRelativeParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    0, 0, 0, 0, 8, 8, 8, 8));

        OnSeekBarChangeListener sbListener = new OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
                    onColorChanged(seekBar, val, fromUser);
                    }
                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onStopTrackingTouch(SeekBar seekBar) {}
                };
        View.OnClickListener adjustListener = new View.OnClickListener() {
                public void onClick(View v) {
                    onAdjustClicked(v);
                    }
                };

        redBar = new SeekBar(this);
        greenBar = new SeekBar(this);
        blueBar = new SeekBar(this);
        allBar = new SeekBar(this);
        opacityBar = new SeekBar(this);
        // Each initial component is multiplied by 100 and rounded to match the slider scale. For
        // example, a red of 0.5 displays as "50".
        redValueText = uiHelper.createTextView(this, "" + Math.round(initialColor.red() * 100), false, 24, adjustButtonColor, 0, 21,
                    false);
        greenValueText = uiHelper.createTextView(this, "" + Math.round(initialColor.green() * 100), false, 24, adjustButtonColor, 0, 21,
                    false);
        blueValueText = uiHelper.createTextView(this, "" + Math.round(initialColor.blue() * 100), false, 24, adjustButtonColor, 0, 21,
                    false);
        allValueText = uiHelper.createTextView(this, "", false, 24, adjustButtonColor, 0, 21, false);
        opacityValueText = uiHelper.createTextView(this, "" + Math.round(initialColor.alpha() * 100), false, 24, adjustButtonColor, 0,
                    21, false);
        // Row order is fixed: 0 red, 1 green, 2 blue, 3 all, 4 opacity. Without opacity, the loop
        // stops before row 4.
        int rowCount = hasOpacity ? 5 : 4;
        for (int r = 0; r < rowCount; r++) {
            LinearLayout rowView = new LinearLayout(this);
            rowView.setOrientation(LinearLayout.HORIZONTAL);

            String label;
            if (r == 0) label = "Red";
            else if (r == 1) label = "Green";
            else if (r == 2) label = "Blue";
            else if (r == 3) label = "All";
            else label = "Opacity";
            View labelView = uiHelper.createTextView(this, label, true, 26, adjustButtonColor, 0, 16, false);
            if (r != 3) {
                labelView.setClickable(true);
                labelView.setTag(Integer.valueOf(r));
                labelView.setOnClickListener(adjustListener);
                }
            rowView.addView(labelView, uiHelper.createLinearParams(100, LayoutParams.MATCH_PARENT, 0, 25, 0, 0, 0));

            SeekBar sb = null;
            int sbValue = 0;
            if (r == 0) sb = redBar;
            else if (r == 1) sb = greenBar;
            else if (r == 2) sb = blueBar;
            else if (r == 3) sb = allBar;
            else sb = opacityBar;

            if (r == 0) sbValue = Math.round(initialColor.red() * 100);
            else if (r == 1) sbValue = Math.round(initialColor.green() * 100);
            else if (r == 2) sbValue = Math.round(initialColor.blue() * 100);
            else if (r == 3) {
                sbValue = 0;
                if (initialColor.red() == initialColor.green() && initialColor.green() == initialColor.blue()) sbValue = Math.round(initialColor.red() * 100);
                }
            else sbValue = Math.round(initialColor.alpha() * 100);
            sb.setMax(100);
            // The progress is set before the listener is attached, so these initial values do not
            // call onColorChanged and colorChanged stays false.
            sb.setProgress(sbValue);
            sb.setOnSeekBarChangeListener(sbListener);
            rowView.addView(sb, uiHelper.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0, 15, 15));

            View valueView;
            if (r == 0) valueView = redValueText;
            else if (r == 1) valueView = greenValueText;
            else if (r == 2) valueView = blueValueText;
            else if (r == 3) valueView = allValueText;
            else valueView = opacityValueText;
            if (r != 3) {
                valueView.setClickable(true);
                valueView.setTag(Integer.valueOf(r + 5));
                valueView.setOnClickListener(adjustListener);
                }
            rowView.addView(valueView, uiHelper.createLinearParams(60, LayoutParams.MATCH_PARENT, 0, 0, 20, 0, 0));
            topView.addView(rowView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        LinearLayout footerView = new LinearLayout(this);
        topView.addView(footerView, LayoutParams.MATCH_PARENT, uiHelper.dp(20));
        setContentLayout(topView);
        }

    /**
     * Runs on every pause after a change. Because colorChanged stays true, a later pause reports
     * the color again.
     */
    protected void onPause() {
        super.onPause();
        if (colorChanged) {
            ColorValue pickedColor = new ColorValue(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress(),
                    hasOpacity ? opacityBar.getProgress() : 100, 100);
            resultCallback.onResult(pickedColor, callbackArg);
            }
        }
    }
