/*
 * Builds a themed bar for an activity: a top row holding a left button slot, a tappable title, a
 * spacer and a right-hand button row, with a thin divider beneath. Two integer codes, the left and
 * right button types, decide which buttons rebuildButtons creates, and every button reports its
 * click to the ActionCallback as an integer action code, some also finishing the activity.
 * Setters, theme changes and refresh calls all clear both button rows and rebuild them from those
 * codes. The edit flow swaps the right row for a single Done button and drives an optional
 * DeleteCounter and its TableListView. A sync button exists only when the title is the localized
 * "Decks", and it is re-added on every rebuild.
 */
package app.base;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrarix.flashcardslite.R;

import app.card.Theme;

import app.settings.AppSettings;

import app.settings.AppUtils;

import listener.ActionCallback;

import app.util.ColorValue;

/**
 * Laid out vertically: the top bar first, then the divider; all buttons live inside the top bar's
 * left slot and bottomBar.
 */
public class FooterView extends LinearLayout {
    /**
     * Shared singletons: viewFactory builds views, scales sizes, localizes strings and holds the
     * close-request flag; appSession supplies the theme, mode flags and current deck.
     */
    private static final AppUtils viewFactory = AppUtils.getInstance();
    private static final AppSettings appSession = AppSettings.getInstance();

    /**
     * Time of the previous counted title tap, in whatever units viewFactory.now() returns; it
     * starts at 0, so a first tap closes only if now() itself is under 0.4.
     */
    private double lastTapTime;

    /**
     * Base width of icon buttons before viewFactory.scale; the tab buttons use it plus 60, and
     * Edit and Stats use it as a minimum width.
     */
    private int buttonWidth = 75;
    /**
     * Codes selecting which buttons rebuildButtons creates; 0, or any code no branch tests, adds
     * no type-specific button. They are set only through the setters, which turn 10 into 0 unless
     * the app is paid.
     */
    private int leftButtonType;
    private int rightButtonType;
    /**
     * True between startEdit and finishEdit; exposed by getInEdit.
     */
    private boolean inEdit;
    private Activity activity;
    private ActionCallback listener;
    /**
     * Optional, set by setFooterEditView; when it is null the edit flow only swaps buttons and
     * notifies the listener.
     */
    private DeleteCounter editController;
    private LinearLayout divider;
    private LinearLayout topBar;
    private TextView titleView;
    /**
     * Left part of topBar; it is cleared and refilled on every rebuild, and showEditButtons leaves
     * it untouched.
     */
    private LinearLayout leftSlot;
    /**
     * Row at the right end of topBar; cleared on every rebuild and by showEditButtons, and
     * searched by id for the tab buttons.
     */
    private LinearLayout bottomBar;
    /**
     * Created once in the constructor, only for the Decks title, then re-added by each rebuild;
     * otherwise null.
     */
    private ImageButton syncButton;

    /**
     * Each notify method forwards a fixed action code to listener. closeWithBack,
     * notifyBackPressed and notifyClose check listener for null; the others need it non-null.
     */
    private void notifyAction()  {
        listener.onAction(32);
    }

    private void notifyAdd() {
        listener.onAction(2);
    }

    private void notifyPurchase() {
        listener.onAction(26);
    }

    /**
     * Sends 11 and finishes the activity; used by left type 11 and by the second button of left
     * type 24.
     */
    private void closeWithBack() {
        if (listener != null) listener.onAction(11);
        activity.finish();
    }

    /**
     * Type 12's back only notifies; the activity is not finished here.
     */
    private void notifyBackPressed() {
        if (listener != null) listener.onAction(12);
    }

    /**
     * Cancel finishes the activity only when either side is type 5, after sending 5; with left
     * type 6 and no 5 on either side it sends 6 and the screen stays. Example: left 6 with right 5
     * still takes the finishing branch.
     */
    private void onCancel() {
        if (leftButtonType == 5 || rightButtonType == 5) {
            listener.onAction(5);
            activity.finish();
        }
        else {
            listener.onAction(6);
        }
    }

    /**
     * The Done of right type 14 sends 18, not 14.
     */
    private void notifyDone() {
        listener.onAction(18);
    }

    /**
     * Next sends 16 and Previous sends 17, for right types 14 and 15.
     */
    private void notifyNext() {
        listener.onAction(16);
    }

    private void notifyPrevious() {
        listener.onAction(17);
    }

    /**
     * Leaves edit mode and rebuilds the normal buttons before resetting the controller, and the
     * listener's code 4 is sent last. The list leaves delete and reorder mode and reloads its rows
     * only if one of those modes was on.
     */
    private void finishEdit() {
        inEdit = false;
        rebuildButtons();
        if (editController != null) {
            editController.reset();
            TableListView listView = editController.getListView();
            if (listView != null && (listView.getInDelete() || listView.getInReorder())) {
                listView.setInDelete(false);
                listView.setInReorder(false);
                listView.reloadRows();
            }
        }
        listener.onAction(4);
    }

    /**
     * Replaces the right row with a lone Done button before setting inEdit; leftSlot keeps its
     * buttons. The controller begins before the listener receives code 3.
     */
    private void startEdit() {
        showEditButtons();
        inEdit = true;
        if (editController != null) editController.begin();
        listener.onAction(3);
    }

    private void notifySettings() {
        listener.onAction(1);
    }

    private void notifyHelp() {
        listener.onAction(10);
    }

    /**
     * Sends 8, raises viewFactory's close-request flag, then finishes the activity; used by the
     * close icon and the title double tap.
     */
    private void notifyClose() {
        if (listener != null) listener.onAction(8);
        viewFactory.setCloseRequested(true);
        activity.finish();
    }

    private void notifyDoneEdit() {
        listener.onAction(19);
    }

    private void notifySaveSettings() {
        listener.onAction(20);
    }

    private void notifyRangeOff() {
        listener.onAction(23);
    }

    private void notifyRangeOn() {
        listener.onAction(22);
    }

    private void notifySearch() {
        listener.onAction(27);
    }

    /**
     * Both rows are emptied first, so repeated calls never stack duplicates, and the reused
     * syncButton is detached before it is added again (Android rejects adding a view that already
     * has a parent). Buttons are appended in a fixed order that is also their left-to-right order:
     * the sync icon, the type-34 settings icon, the help icon, the right-type buttons, the type-1
     * settings icon, and the close icon last.
     */
    private void rebuildButtons() {
        leftSlot.removeAllViews();
        bottomBar.removeAllViews();

        // The theme is read once per rebuild, so new bar button colours appear only when the next
        // rebuild runs, as onThemeChanged does.
        Theme t = appSession.getPreferences().getTheme();
        // Types 11 and 12 share the arrow icon; 11 finishes the activity through closeWithBack,
        // while 12 only notifies.
        if (leftButtonType == 11 || leftButtonType == 12) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.general_arrow_left, 0, 12, 22, 21, 0, t.getBarButtonColor());
            if (leftButtonType == 11) {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeWithBack();
                    }
                });
            } else {
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyBackPressed();
                    }
                });
            }
            button.setContentDescription(viewFactory.localize("Back"));
            leftSlot.addView(button, viewFactory.scale(buttonWidth), -1);
        }

        // Cancel appears for left types 5 and 6; onCancel tells them apart on click.
        if (leftButtonType == 5 || leftButtonType == 6) {
            Button button = viewFactory.createButton(activity, "Cancel", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel();
                }
            });
            leftSlot.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 25));
            button.setMinWidth(viewFactory.scale(70));
        }

        // Type 24 adds two buttons: web back, which sends 25, and a close-with-back button whose
        // label depends on basicMode. Type 25 below adds only the web back button.
        if (leftButtonType == 24) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.general_web_back, 0, 0, 20, 20, 0, t.getBarButtonColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyWebBack();
                }
            });
            button.setContentDescription(viewFactory.localize("Back"));
            leftSlot.addView(button, viewFactory.scale(70), -1);

            Button button2 = viewFactory.createButton(activity, (appSession.basicMode ? "目次" : "Close"), true, 23, t.getBarButtonColor(), 0, 0, 0, 0, 1);
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWithBack();
                }
            });
            leftSlot.addView(button2, viewFactory.scale(70), -1);
        }

        if (leftButtonType == 25) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.general_web_back, 0, 0, 20, 20, 0, t.getBarButtonColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyWebBack();
                }
            });
            button.setContentDescription(viewFactory.localize("Back"));
            leftSlot.addView(button, viewFactory.scale(buttonWidth), -1);
        }

        // Re-added on every rebuild whatever its visibility; it stays GONE until showSyncReady or
        // showSyncDone runs.
        if (syncButton != null) {
            bottomBar.addView(syncButton, viewFactory.scale(buttonWidth), -1);
        }

        // Settings icon for right type 34; it goes into leftSlot only when the left type is 1,
        // otherwise into bottomBar.
        if (rightButtonType == 34) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.general_gear_new, 0, 0, 22, 21, 0, t.getBarButtonColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySettings();
                }
            });
            button.setContentDescription(viewFactory.localize("Settings"));
            (leftButtonType == 1 ? leftSlot : bottomBar).addView(button, viewFactory.scale(buttonWidth), -1);
        }

        // Help needs type 10 on either side or right type 34, and both basicMode and confirmed
        // must be false. Example: right 34 with basicMode false and confirmed true shows settings
        // but no help.
        if ((leftButtonType == 10 || rightButtonType == 10 || rightButtonType == 34) && (appSession.basicMode == false && appSession.confirmed == false)) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.general_help_new, 0, 0, 18, 19, 0, t.getBarButtonColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyHelp();
                }
            });
            button.setContentDescription(viewFactory.localize("Help"));
            bottomBar.addView(button, viewFactory.scale(buttonWidth), -1);
        }

        // Right type 7 sends 7 through notifySave; type 20 below shows the same label but sends
        // 20.
        if (rightButtonType == 7) {
            Button button = viewFactory.createButton(activity, "Save", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySave();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 5, 5));
            button.setMinWidth(viewFactory.scale(80));
        }

        // Type 15 gives only Previous and Next; type 14 also gets the Done button added next.
        if (rightButtonType == 14 || rightButtonType == 15) {
            Button button = viewFactory.createButton(activity, "Previous", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyPrevious();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 0));
            button.setMinWidth(viewFactory.scale(70));

            Button button2 = viewFactory.createButton(activity, "Next", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyNext();
                }
            });
            bottomBar.addView(button2, viewFactory.layoutParams(-2, -1, 0, 0, 0));
            button2.setMinWidth(viewFactory.scale(70));
        }

        if (rightButtonType == 14) {
            Button button = viewFactory.createButton(activity, "Done", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyDone();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
            button.setMinWidth(viewFactory.scale(70));
        }

        // Type 19's Done sends 19, unlike type 14's Done, which sends 18.
        if (rightButtonType == 19) {
            Button button = viewFactory.createButton(activity, "Done", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyDoneEdit();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
            button.setMinWidth(viewFactory.scale(70));
        }

        if (rightButtonType == 20) {
            Button button = viewFactory.createButton(activity, "Save", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySaveSettings();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
            button.setMinWidth(viewFactory.scale(70));
        }

        // Each range button sends its own type: type 22, labelled On, sends 22, and type 23,
        // labelled Off, sends 23. Neither sets a minimum width.
        if (rightButtonType == 22) {
            Button button = viewFactory.createButton(activity, "Range: On", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyRangeOn();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
        }

        if (rightButtonType == 23) {
            Button button = viewFactory.createButton(activity, "Range: Off", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyRangeOff();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
        }

        // Add appears for type 2 and for type 13, which also gets Edit below.
        if (rightButtonType == 2 || rightButtonType == 13) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.button_plus, 0, 0, 22, 22, 0, t.getBarButtonColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAdd();
                }
            });
            button.setContentDescription(viewFactory.localize("Add"));
            bottomBar.addView(button, viewFactory.scale(buttonWidth), -1);
        }

        // Types 3, 13 and 33 all start edit mode; only the label differs for 33. Edit mode then
        // removes every other bottomBar button until Done is tapped.
        if (rightButtonType == 3 || rightButtonType == 33 || rightButtonType == 13) {
            Button button = viewFactory.createButton(activity, rightButtonType == 33 ? "Reorder" : "Edit", true, 23, appSession.getPreferences().getTheme().getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEdit();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
            button.setMinWidth(viewFactory.scale(buttonWidth));
        }

        // Fixed scaled width of 120, and it passes 22 where the other text buttons pass 23.
        if (rightButtonType == 26) {
            Button button = viewFactory.createButton(activity, "暗記カード購入", true, 22, t.getBarButtonColor(), 0, 0, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyPurchase();
                }
            });
            bottomBar.addView(button, viewFactory.scale(120), -1);
        }

        if (rightButtonType == 27) {
            Button button = viewFactory.createButton(activity, "Search", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySearch();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
        }

        // Two tab buttons, looked up later by their ids 1 and 2
        if (rightButtonType == 28) {
            // Labels start empty and are filled through setTabLabel; a click highlights the tab
            // before notifying.
            Button button = viewFactory.createButton(activity, "", true, 24, t.getBarButtonColor(), 0, 0, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyFirstTab();
                }
            });
            // Ids 1 and 2 map to tab indexes 0 and 1 in highlightTab and setTabLabel.
            button.setId(1);
            bottomBar.addView(button, viewFactory.scale(buttonWidth + 60), -1);

            Button button2 = viewFactory.createButton(activity, "", true, 24, t.getBarButtonColor(), 0, 0, 0, 0, 1);
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySecondTab();
                }
            });
            button2.setId(2);
            bottomBar.addView(button2, viewFactory.scale(buttonWidth + 60), -1);
        }

        if (rightButtonType == 31) {
            Button button = viewFactory.createButton(activity, "Stats", true, 23, t.getBarButtonColor(), 15, 15, 0, 0, 1);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyStats();
                }
            });
            bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
            button.setMinWidth(viewFactory.scale(buttonWidth));
        }

        // Sends 32; its icon is sized 16 by 16, smaller than the other icons.
        if (rightButtonType == 32) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.general_action, 0, 0, 16, 16, 0, t.getBarButtonColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction();
                }
            });
            button.setContentDescription(viewFactory.localize("Action"));
            bottomBar.addView(button, viewFactory.scale(buttonWidth), -1);
        }

        // Starts true and may be cleared by the check below; if it stays true, the close icon
        // appears even when neither type is 8 or 9.
        boolean alsoShowClose = true;
        // Settings for type 1 on either side comes after the right-type buttons; with left type 1
        // it goes into leftSlot instead.
        if (leftButtonType == 1 || rightButtonType == 1) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.general_gear_new, 0, 0, 22, 21, 0, t.getBarButtonColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySettings();
                }
            });
            button.setContentDescription(viewFactory.localize("Settings"));
            (leftButtonType == 1 ? leftSlot : bottomBar).addView(button, viewFactory.scale(buttonWidth), -1);
        }
        // Closable activities get a close button unless the right button edits or saves
        if (!(activity instanceof BaseActivity) || !((BaseActivity)activity).closable || rightButtonType == 7 || rightButtonType == 20 || rightButtonType == 19 || rightButtonType == 3 || rightButtonType == 33 || rightButtonType == 13 || rightButtonType == 2) {
            alsoShowClose = false;
        }

        // Added last, so close is the rightmost button in bottomBar.
        if (leftButtonType == 8 || leftButtonType == 9 || rightButtonType == 8 || rightButtonType == 9 || alsoShowClose) {
            ImageButton button = viewFactory.createIconButton(activity, R.drawable.general_modal_close, 0, 0, 18, 19, 0, t.getBarButtonColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyClose();
                }
            });
            button.setContentDescription(viewFactory.localize("Close"));
            bottomBar.addView(button, viewFactory.scale(buttonWidth), -1);
        }
    }

    /**
     * Only bottomBar is cleared, so the back or cancel buttons in leftSlot remain during editing.
     * This Done calls finishEdit, which rebuilds the normal set.
     */
    private void showEditButtons() {
        bottomBar.removeAllViews();

        Button button = viewFactory.createButton(activity, "Done", true, 23, appSession.getPreferences().getTheme().getBarButtonColor(), 15, 15, 0, 0, 1);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEdit();
            }
        });
        bottomBar.addView(button, viewFactory.layoutParams(-2, -1, 0, 0, 5));
        button.setMinWidth(viewFactory.scale(buttonWidth));
    }

    private void notifyStats() {
        listener.onAction(31);
    }

    private void notifySyncClick() {
        listener.onAction(21);
    }

    /**
     * Highlights the tab before sending 29 (30 for the second tab), so the colour change happens
     * before any listener work.
     */
    private void notifyFirstTab() {
        highlightTab(0);
        listener.onAction(29);
    }

    private void notifySecondTab() {
        highlightTab(1);
        listener.onAction(30);
    }

    // A quick double tap on the title closes the screen
    private void onTitleTap() {
        // While the current deck's pageSize flag is set, taps are ignored completely and
        // lastTapTime is not updated.
        if (appSession.getCurrentDeck() != null && appSession.getCurrentDeck().pageSize) return;

        double now = viewFactory.now();
        // Example: taps at now() values 5.0 and 5.3 differ by 0.3 and close the screen; 5.0 and
        // 5.5 do not. Closing also needs viewFactory.getItems() to be non-empty.
        if (now - lastTapTime < 0.4) {
            if (viewFactory.getItems().size() != 0) notifyClose();
        }
        // Recorded on every counted tap, including one that closed, so a third quick tap is
        // compared against the second.
        lastTapTime = now;
    }

    private void notifySave() {
        listener.onAction(7);
    }

    private void notifyWebBack() {
        listener.onAction(25);
    }

    /**
     * The setters run before bottomBar exists, so their rebuild guard skips, and the single
     * rebuildButtons at the end builds the buttons once all views are in place.
     */
    public FooterView(Activity parentActivity, String title, boolean isHeader, int leftButton, int rightButton, ActionCallback actionCallback) {
        super(parentActivity);

        // Compared with the localized string, so the sync button appears only when the caller
        // passes the title already localized.
        boolean isDecks = title.equals(viewFactory.localize("Decks"));

        activity = parentActivity;
        setLeftButtonType(leftButton);
        setRightButtonType(rightButton);
        listener = actionCallback;
        setOrientation(LinearLayout.VERTICAL);

        topBar = new LinearLayout(activity);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setBackgroundColor(appSession.getPreferences().getTheme().getTintColor());
        // topBar is 72 scaled units tall; the divider below it is 2 raw pixels and not scaled.
        addView(topBar, -1, viewFactory.scale(72));

        divider = new LinearLayout(activity);
        divider.setBackgroundColor(appSession.getPreferences().getTheme().getBarLineColor());
        addView(divider, -1, 2);

        leftSlot = new LinearLayout(activity);
        leftSlot.setOrientation(LinearLayout.HORIZONTAL);
        leftSlot.setMinimumWidth(viewFactory.scale(100));
        topBar.addView(leftSlot, viewFactory.layoutParams(-2, -1, 0, 10, 0));

        titleView = viewFactory.createLabel(activity, title, isHeader, 30, appSession.getPreferences().getTheme().getBarTitleColor(), 0, 16, false);
        titleView.setShadowLayer(1, 0, -1, Color.BLACK);
        titleView.setTypeface(appSession.bodyTypeface);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleTap();
            }
        });
        topBar.addView(titleView, viewFactory.layoutParams(-2, -1, 0, 0, 0));

        LinearLayout topSpacer = new LinearLayout(activity);
        topBar.addView(topSpacer, viewFactory.layoutParams(-2, -1, 1, 0, 0));

        if (isDecks) {
            syncButton = viewFactory.createIconButton(activity, R.drawable.general_sync, 0, 0, 19, 19, 0, appSession.getPreferences().getTheme().getBarButtonColor());
            syncButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySyncClick();
                }
            });
            // Hidden until showSyncReady or showSyncDone makes it visible; hideSync hides it
            // again.
            syncButton.setVisibility(View.GONE);
            syncButton.setContentDescription(viewFactory.localize("Sync"));
        }

        bottomBar = new LinearLayout(activity);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.addView(bottomBar, viewFactory.layoutParams(-2, -1, 0, 0, 10));

        rebuildButtons();
    }

    /**
     * Goes through finishEdit, so the listener still receives code 4 and the list leaves delete
     * and reorder mode.
     */
    public void cancelEdit() {
        finishEdit();
    }

    public void hideSync() {
        if (syncButton != null) syncButton.setVisibility(View.GONE);
    }

    /**
     * Every existing tab is first made transparent, then only the one at index is coloured. An
     * index other than 0 or 1 leaves both clear, and with no tab buttons (right type not 28)
     * nothing changes.
     */
    public void highlightTab(int index) {
        for (int i = 0; i < 2; i++) {
            Button button = (Button) bottomBar.findViewById(i+1);
            if (button != null) {
                button.setBackgroundColor(Color.TRANSPARENT);
                if (i == index) {
                    // With applyToAllDecks, the highlight is the theme tint with each channel
                    // scaled by 1.15 and alpha set to 1; for example a channel of 0.4 becomes
                    // 0.46. Otherwise a fixed colour is used.
                    if (appSession.applyToAllDecks) {
                        ColorValue color1 = new ColorValue(appSession.getPreferences().getTheme().getTintColor());
                        ColorValue color2 = new ColorValue(color1.getRed() * 1.15f, color1.getGreen() * 1.15f, color1.getBlue() * 1.15f, 1f);
                        button.setBackgroundColor(color2.toInt());
                    }
                    else button.setBackgroundColor(0xff5070b0);
                }
            }
        }
    }

    public int getLeftButtonType() {
        return leftButtonType;
    }

    public int getRightButtonType() {
        return rightButtonType;
    }

    /**
     * Index 0 or 1 names a tab; when no view with id index+1 exists, nothing changes.
     */
    public void setTabLabel(int index, String text) {
        Button button = (Button) bottomBar.findViewById(index+1);
        if (button != null) button.setText(text);
    }

    /**
     * When isKey is true the title goes through localize first; otherwise the text is shown as
     * given.
     */
    public void setTitle(String title, boolean isKey) {
        titleView.setText(isKey ? viewFactory.localize(title) : title);
    }

    /**
     * Ready state: sync icon, enabled and visible. showSyncDone shows the done icon with clicks
     * disabled.
     */
    public void showSyncReady() {
        if (syncButton != null){
            syncButton.setImageResource(R.drawable.general_sync);
            syncButton.setEnabled(true);
            syncButton.setVisibility(View.VISIBLE);
        }
    }

    public void showSyncDone() {
        if (syncButton != null){
            syncButton.setImageResource(R.drawable.general_sync_done);
            syncButton.setEnabled(false);
            syncButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean getInEdit() {
        return inEdit;
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * Recolours the views that persist across rebuilds directly, then rebuilds the buttons so they
     * take the new bar button colour.
     */
    protected void onThemeChanged() {
        Theme t = appSession.getPreferences().getTheme();
        topBar.setBackgroundColor(t.getTintColor());
        divider.setBackgroundColor(t.getBarLineColor());
        titleView.setTextColor(t.getBarTitleColor());
        rebuildButtons();
    }

    /**
     * Rebuilds from the current types without changing them; refreshButtons makes the same call.
     */
    public void refresh() {
        rebuildButtons();
    }

    public void refreshButtons() {
        refresh();
    }

    /**
     * May be set after construction; startEdit and finishEdit read it at click time.
     */
    public void setFooterEditView(DeleteCounter controller) {
        editController = controller;
    }

    // Help (type 10) is only shown in the paid version
    public void setLeftButtonType(int type) {
        // Example: setLeftButtonType(10) on an unpaid install stores 0, so the left side no longer
        // asks for help.
        leftButtonType = ((type == 10) && !appSession.getPreferences().isPaid() ? 0 : type);
        // bottomBar is null only during the constructor, so calls made from there skip the
        // rebuild.
        if (bottomBar != null)
            rebuildButtons();
    }

    public void setRightButtonType(int type) {
        // Uses the same paid filter as the left type: a right type of 10 on an unpaid install
        // becomes 0.
        rightButtonType = ((type == 10) && !appSession.getPreferences().isPaid() ? 0 : type);
        // A page that sets its buttons once the bar is built (BaseActivity's LA_LoadView) gets them shown.
        if (bottomBar != null)
            rebuildButtons();
    }
}
