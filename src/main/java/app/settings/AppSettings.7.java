package app.settings;

import java.util.Locale;
import l1.MenuItem;
import app.card.Deck;
import app.card.Deck2;
import app.card.DeckUtil;

/**
 * Holds app-level display flags and turns stored deck options, or the global defaults, into the
 * labels shown for each setting.
 */
public class AppSettings {

    /**
     * In describeSetting this flag only chooses between the hyphenated and unhyphenated short-term
     * goal labels.
     */
    public boolean applyToAllDecks;
    /**
     * Used to parse the item number at the end of the prefixed keys such as "Font Size ".
     */
    private AppController app;
    public String pendingMessage;
    public boolean basicMenu;
    public int fontSizeD;
    public int answerCount;
    public int statSectionVisibleFlags;
    public int flagI2;
    public int bluetoothCmd;
    public int browseTapRightAction;
    public boolean flagR1;
    public int browseTapTopAction;
    /**
     * Chooses which built-in confirmation theme name is shown when no theme name is stored.
     */
    public boolean altTheme;

    // Returns the display text for a setting's current value, or null for an unknown setting.
    public String describeSetting(final MenuItem setting, final Deck2 deck, final Deck2 defaultDeck2) {
        // listText stays null unless one of the branches below assigns it.
        String listText = null;

        // null means the global defaults from the data store apply
        final Deck2 currentD2 = DeckUtil.resolveDeck(deck, defaultDeck2, setting.getKey());

        // Each branch reads the resolved deck's options when one was found and the data store
        // defaults otherwise. Keys are compared exactly and case-sensitively against the menu item
        // key.
        if (setting.getKey().equals("Card Order")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getCardOrder();
            } else {
                index = this.getDataStore().getDefaultOptions().getCardOrder();
            }
            // 0 and any value not listed show Ordered.
            if (index == 1) {
                listText = "Random";
            } else if (index == 2) {
                // The two labels differ only by the hyphen. applyToAllDecks picks the hyphenated
                // spelling. The same choice is made for the options label further down.
                if (applyToAllDecks) {
                    listText = "Short-Term Goal / Leitner";
                } else {
                    listText = "Short Term Goal / Leitner";
                }
            } else if (index == 3) {
                listText = "Spaced Repetition";
            } else {
                listText = "Ordered";
            }

        } else if (setting.getKey().equals("Card Order Options")) {
            // Only card order 2 gets the short-term goal label. Random, Ordered, Spaced Repetition
            // and any unlisted order all show the spaced repetition settings label.
            if (currentD2.getOptions().getCardOrder() == 2) {
                // Same hyphen choice as the Card Order label, so the two entries stay spelled
                // alike.
                if (applyToAllDecks) {
                    listText = "Short-Term Goal Settings";
                } else {
                    listText = "Short Term Goal Settings";
                }
            } else {
                listText = "Spaced Repetition Settings";
            }


        } else if (setting.getKey().equals("Repeat Missed")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isRepeatMissed() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isRepeatMissed() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            }

        } else if (setting.getKey().equals("Show Side First")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getShowSideFirst();
            } else {
                index = this.getDataStore().getDefaultOptions().getShowSideFirst();
            }
            // 0 and any value not listed show Side 1.
            if (index == 1) {
                listText = "Side 2";
            } else if (index == 2) {
                listText = "Random";
            } else if (index == 3) {
                listText = "Alternate";
            } else {
                listText = "Side 1";
            }
        } else if (setting.getKey().equals("Stat Direction")) {
            if (currentD2 != null) {
                // The stored direction starts at 0, and the label starts at 1: stored 0 shows "1",
                // stored 2 shows "3".
                listText = "" + (currentD2.getOptions().getStatDirection(null) + 1);
            } else {
                listText = "" + (this.getDataStore().getDefaultOptions().getStatDirection(null) + 1);
            }

        } else if (setting.getKey().equals("Multiple Choice")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isMultipleChoice() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isMultipleChoice() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Max Options")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaxOptions();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getMaxOptions();
            }

        } else if (setting.getKey().equals("Limit Options to Category")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getLimitOptionsToCategory();
            } else {
                index = this.getDataStore().getDefaultOptions().getLimitOptionsToCategory();
            }
            // 0 shows Off. Any other value, negative ones included, is shown as the number itself.
            if (index == 0) {
                listText = "Off";
            } else {
                listText = "" + index;
            }

        } else if (setting.getKey().equals("Next Card After Wrong")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isNextCardAfterWrong() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isNextCardAfterWrong() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Ignore Custom Choices")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isIgnoreCustomChoices() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isIgnoreCustomChoices() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Custom in Order")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isCustomInOrder() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isCustomInOrder() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("MC Show Detail After")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getMcShowDetailAfter();
            } else {
                index = this.getDataStore().getDefaultOptions().getMcShowDetailAfter();
            }
            // 0 and any value not listed show Off. Spell Show Detail After uses the same table.
            if (index == 1) {
                listText = "Wrong";
            } else if (index == 2) {
                listText = "Correct/Wrong";
            } else if (index == 3) {
                listText = "Correct";
            } else {
                listText = "Off";
            }
        } else if (setting.getKey().equals("MC Question Height")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getMcQuestionHeight();
            } else {
                index = this.getDataStore().getDefaultOptions().getMcQuestionHeight();
            }
            if (index == 0) {
                listText = "Default";
            } else {
                // Positive offsets get an explicit plus sign, and negative ones keep the minus
                // sign that %d prints: 2 gives "+2", -1 gives "-1". Zero never gets here because
                // it shows "Default" above.
                listText = String.format(Locale.US, "%s%d", (index > 0) ? "+" : "",
                        index);
            }

        } else if (setting.getKey().equals("MC Play Answer")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getMcPlayAnswer();
            } else {
                index = this.getDataStore().getDefaultOptions().getMcPlayAnswer();
            }
            // 1 and 2 show the side order as arrows, and 3 shows On. 0 and any other value show
            // Off.
            if (index == 1) {
                listText = "1 → 2";
            } else if (index == 2) {
                listText = "2 → 1";
            } else if (index == 3) {
                listText = "On";
            } else {
                listText = "Off";
            }

        } else if (setting.getKey().equals("Spelling")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpelling() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isSpelling() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Case Sensitive")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellCaseSensitive() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isSpellCaseSensitive() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Ignore Punctuation")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellIgnorePunctuation() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isSpellIgnorePunctuation() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Ignore Diacritics")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellIgnoreDiacritics() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isSpellIgnoreDiacritics() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Show Char Count")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellShowCharCount() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isSpellShowCharCount() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Clear Answer After Wrong")) {
            // the stored flag is set when clearing is switched off
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellClearAnswerAfterWrongOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }

            } else {
                if (this.getDataStore().getDefaultOptions().isSpellClearAnswerAfterWrongOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Spell Play Answer")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSpellPlayAnswer();
            } else {
                index = this.getDataStore().getDefaultOptions().getSpellPlayAnswer();
            }
            // Only 1 shows On. Every other value, 0 included, shows Off.
            if (index == 1) {
                listText = "On";
            } else {
                listText = "Off";
            }

        } else if (setting.getKey().equals("Spell Show Detail After")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSpellShowDetailAfter();
            } else {
                index = this.getDataStore().getDefaultOptions().getSpellShowDetailAfter();
            }
            if (index == 1) {
                listText = "Wrong";
            } else if (index == 2) {
                listText = "Correct/Wrong";
            } else if (index == 3) {
                listText = "Correct";
            } else {
                listText = "Off";
            }
        } else if (setting.getKey().equals("Spell Multiple Correct")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellMultipleCorrect() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isSpellMultipleCorrect() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Spell Answer Text")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSpellAnswerText();
            } else {
                index = this.getDataStore().getDefaultOptions().getSpellAnswerText();
            }
            // Only 1 shows Side 1. 0 and every other value show Side 2, so here the fallback is
            // the opposite side from the Show Side First default.
            if (index != 1) {
                listText = "Side 2";
            } else {
                listText = "Side 1";
            }

        } else if (setting.getKey().equals("Alarm")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isAlarm() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isAlarm() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Alarm Show Bar")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isAlarmShowBar() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isAlarmShowBar() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Alarm Vibrate")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isAlarmVibrate() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isAlarmVibrate() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Alarm Force Wrong")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isAlarmForceWrong() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isAlarmForceWrong() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Alarm Delay")) {
            if (currentD2 != null) {
                // One decimal place, formatted with Locale.US so the separator is always a period
                // whatever the device locale: 2 gives "2.0", 0.75 gives "0.8". Every "%1.1f" label
                // in this method follows this rule.
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getAlarmDelay());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getAlarmDelay());
            }


        } else if (setting.getKey().equals("Timer Wait for Sound 1")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isTimerWaitForSound1() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isTimerWaitForSound1() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Timer Wait for Sound 2")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isTimerWaitForSound2() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isTimerWaitForSound2() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Timer Hide Question 1")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTimerHideQuestion1());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getTimerHideQuestion1());
            }

        } else if (setting.getKey().equals("Timer Hide Question 2")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTimerHideQuestion2());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getTimerHideQuestion2());

            }

        } else if (setting.getKey().equals("Timer MC Hide Answers 1")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTimerMcHideAnswers1());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getTimerMcHideAnswers1());

            }
        } else if (setting.getKey().equals("Timer MC Hide Answers 2")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTimerMcHideAnswers2());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getTimerMcHideAnswers2());

            }
        } else if (setting.getKey().equals("Quiz")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isQuiz() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isQuiz() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Quiz Card Count")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getQuizCardCount();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getQuizCardCount();
            }

        } else if (setting.getKey().equals("Quiz Time Limit")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getQuizTimeLimit();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getQuizTimeLimit();
            }
        } else if (setting.getKey().equals("Quiz Pause")) {
            // the stored flag is set when pausing is switched off
            if (currentD2 != null) {
                if (currentD2.getOptions().isQuizPauseOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isQuizPauseOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Quiz Feedback")) {
            // the stored flag is set when feedback is switched off
            if (currentD2 != null) {
                if (currentD2.getOptions().isQuizFeedbackOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isQuizFeedbackOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Game Speed")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getGameSpeed());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getGameSpeed());
            }

        } else if (setting.getKey().startsWith("Font Size ")) {
            // The item number is only the key's last character, so these keys must end in a single
            // digit from 1 to 9. "Font Size 2" gives num 2 and reads array element 1. The array
            // needs at least num entries; otherwise the lookup throws
            // ArrayIndexOutOfBoundsException. The same rule applies to every prefix key below.
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                final int index = currentD2.getOptions().getFontSizes()[num - 1];
                // 0 and any value not listed show Medium. The defaults branch below uses the same
                // table.
                if (index == 1) {
                    listText = "Small";
                } else if (index == 2) {
                    listText = "Large";
                } else if (index == 3) {
                    listText = "x-Large";
                } else if (index == 4) {
                    listText = "Giant";
                } else {
                    listText = "Medium";
                }
            } else {
                final int index = this.getDataStore().getDefaultOptions().getFontSizes()[num - 1];
                if (index == 1) {
                    listText = "Small";
                } else if (index == 2) {
                    listText = "Large";
                } else if (index == 3) {
                    listText = "x-Large";
                } else if (index == 4) {
                    listText = "Giant";
                } else {
                    listText = "Medium";
                }
            }

        } else if (setting.getKey().startsWith("Font Name ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                final String index = currentD2.getOptions().getFontName(num - 1);
                // A null name shows Standard. Any non-null name, even an empty one, is shown
                // exactly as stored.
                if (index == null) {
                    listText = "Standard";
                } else {
                    listText = index;
                }
            } else {
                // Same null-to-Standard rule applied to the data store defaults.
                final String index = this.getDataStore().getDefaultOptions().getFontName(num - 1);
                if (index == null) {
                    listText = "Standard";
                } else {
                    listText = index;
                }
            }

        } else if (setting.getKey().equals("Download Font Open")) {
            // A fixed label. This key has no deck or default value behind it.
            listText = "Download Font";

        } else if (setting.getKey().startsWith("Text Align ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                final int index = currentD2.getOptions().getTextAligns()[num - 1];
                // 0 and any value not listed show Auto.
                if (index == 1) {
                    listText = "Left";
                } else if (index == 2) {
                    listText = "Center";
                } else if (index == 3) {
                    listText = "Right";
                } else {
                    listText = "Auto";
                }
            } else {
                final int index = this.getDataStore().getDefaultOptions().getTextAligns()[num - 1];
                if (index == 1) {
                    listText = "Left";
                } else if (index == 2) {
                    listText = "Center";
                } else if (index == 3) {
                    listText = "Right";
                } else {
                    listText = "Auto";
                }
            }

        } else if (setting.getKey().equals("Text Vertical Align")) {
            if (currentD2 != null) {
                // Only true shows Top. False shows Auto.
                if (currentD2.getOptions().isTextVerticalAlignTop() == true) {
                    listText = "Top";
                } else {
                    listText = "Auto";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isTextVerticalAlignTop() == true) {
                    listText = "Top";
                } else {
                    listText = "Auto";
                }
            }

        } else if (setting.getKey().equals("Target Streak")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getTargetStreak();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getTargetStreak();
            }

        } else if (setting.getKey().equals("Reduce Streak")) {
            if (currentD2 != null) {
                // A stored 15 shows "to Zero". Every other value shows the number after "by", so 2
                // gives "by 2" and 0 gives "by 0".
                if (currentD2.getOptions().getReduceStreak() == 15) {
                    listText = "to Zero";
                } else {
                    listText = "by " + currentD2.getOptions().getReduceStreak();
                }
            } else {
                if (this.getDataStore().getDefaultOptions().getReduceStreak() == 15) {
                    listText = "to Zero";
                } else {
                    listText = "by " + this.getDataStore().getDefaultOptions().getReduceStreak();
                }
            }

        } else if (setting.getKey().equals("Remove After Reach Goal")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isRemoveAfterReachGoal() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isRemoveAfterReachGoal() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            }

        } else if (setting.getKey().equals("Goal Max Cards in Round")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getGoalMaxCardsInRound();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getGoalMaxCardsInRound();
            }
        } else if (setting.getKey().equals("Goal Min Cards in Set")) {
            if (currentD2 != null) {
                // 0 shows All rather than a count. Any other value shows the number.
                if (currentD2.getOptions().getGoalMinCardsInSet() == 0) {
                    listText = "All";
                } else {
                    listText = "" + currentD2.getOptions().getGoalMinCardsInSet();
                }
            } else {
                if (this.getDataStore().getDefaultOptions().getGoalMinCardsInSet() == 0) {
                    listText = "All";
                } else {
                    listText = "" + this.getDataStore().getDefaultOptions().getGoalMinCardsInSet();
                }
            }

        } else if (setting.getKey().equals("Goal New Cards Shown")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isGoalNewCardsRandom() == false) {
                    listText = "In Order";
                } else {
                    listText = "Random";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isGoalNewCardsRandom() == false) {
                    listText = "In Order";
                } else {
                    listText = "Random";
                }
            }

        } else if (setting.getKey().equals("Flash Goal Bars")) {
            if (currentD2 != null) {
                // 0 shows "on Left" and 1 shows "on Right". Any other value, negatives included,
                // shows Off.
                if (currentD2.getOptions().getFlashGoalBars() == 0) {
                    listText = "on Left";
                } else if (currentD2.getOptions().getFlashGoalBars() == 1) {
                    listText = "on Right";
                } else {
                    listText = "Off";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().getFlashGoalBars() == 0) {
                    listText = "on Left";
                } else if (this.getDataStore().getDefaultOptions().getFlashGoalBars() == 1) {
                    listText = "on Right";
                } else {
                    listText = "Off";
                }
            }

        } else if (setting.getKey().equals("Goal Show Intro")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isGoalShowIntro() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isGoalShowIntro() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            }


        } else if (setting.getKey().equals("Cards Become New")) {
            if (currentD2 != null) {
                // 1 and 2 have their own labels. 0 and any other value show the combined label.
                if (currentD2.getOptions().getCardsBecomeNew() == 1) {
                    listText = "In Order";
                } else if (currentD2.getOptions().getCardsBecomeNew() == 2) {
                    listText = "Random";
                } else {
                    listText = "In Order + Random";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().getCardsBecomeNew() == 1) {
                    listText = "In Order";
                } else if (this.getDataStore().getDefaultOptions().getCardsBecomeNew() == 2) {
                    listText = "Random";
                } else {
                    listText = "In Order + Random";
                }
            }

        } else if (setting.getKey().equals("Due Cards Priority")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().getDueCardsPriority() == 1) {
                    listText = "Oldest Due";
                } else if (currentD2.getOptions().getDueCardsPriority() == 2) {
                    listText = "High Interval";
                } else if (currentD2.getOptions().getDueCardsPriority() != 3) {
                    listText = "Low Interval";
                } else {
                    listText = "Random";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().getDueCardsPriority() == 1) {
                    listText = "Oldest Due";
                } else if (this.getDataStore().getDefaultOptions().getDueCardsPriority() == 2) {
                    // Same mapping as the deck branch above: only exactly 3 shows Random, and 0 or
                    // any unlisted value shows Low Interval.
                    listText = "High Interval";
                } else if (this.getDataStore().getDefaultOptions().getDueCardsPriority() != 3) {
                    listText = "Low Interval";
                } else {
                    listText = "Random";
                }
            }

        } else if (setting.getKey().equals("Late Review Adjustment")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isLateReviewAdjustment() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isLateReviewAdjustment() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            }

        } else if (setting.getKey().equals("Max New Cards")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaxNewCards();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getMaxNewCards();
            }
        } else if (setting.getKey().equals("New to Active After")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getNewToActiveAfter();
            } else {
                index = this.getDataStore().getDefaultOptions().getNewToActiveAfter();
            }
            // The count is followed by a fixed word, so 3 gives "3 Correct". The same text is used
            // whether the value comes from the deck or from the defaults.
            listText = String.format(Locale.US, "%d Correct", index);

        } else if (setting.getKey().equals("Max Cards in Round")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaxCardsInRound();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getMaxCardsInRound();
            }
        } else if (setting.getKey().equals("SR Repeat Missed")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSrRepeatMissed();
            } else {
                index = this.getDataStore().getDefaultOptions().getSrRepeatMissed();
            }
            // 7 shows Off. 0, 5, 6 and any other unlisted value show "Next Round", so the default
            // here is not Off.
            if (index == 1) {
                listText = "2 minutes";
            } else if (index == 2) {
                listText = "15 minutes";
            } else if (index == 3) {
                listText = "1 hour";
            } else if (index == 4) {
                listText = "8 hours";
            } else if (index == 7) {
                listText = "Off";
            } else {
                listText = "Next Round";
            }

        } else if (setting.getKey().equals("Postpone Due Until")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getPostponeDueUntil();
            } else {
                index = this.getDataStore().getDefaultOptions().getPostponeDueUntil();
            }
            // The stored value is read as an hour from 0 to 24. 0 shows Off, 12 shows Noon and 24
            // shows Midnight. 1 to 11 show "N am". Values above 12 have 12 subtracted and show
            // "pm", so 15 gives "3 pm" and 23 gives "11 pm".
            if (index == 0) {
                listText = "Off";
            } else if (index == 12) {
                listText = "Noon";
            } else if (index == 24) {
                listText = "Midnight";
            } else if (index < 12) {
                // 0 and 12 are caught above, so this branch only formats 1 to 11, and any negative
                // value.
                listText = String.format(Locale.US, "%d am", index);
            } else {
                listText = String.format(Locale.US, "%d pm", index - 12);
            }

        } else if (setting.getKey().equals("First Interval After Correct")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getFirstIntervalAfterCorrect();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getFirstIntervalAfterCorrect();
            }
        } else if (setting.getKey().equals("First Interval After Strong")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getFirstIntervalAfterStrong();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getFirstIntervalAfterStrong();
            }


        } else if (setting.getKey().equals("Minimum Interval")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMinimumInterval();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getMinimumInterval();
            }

        } else if (setting.getKey().equals("Maximum Interval")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaximumInterval();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getMaximumInterval();
            }

        } else if (setting.getKey().equals("Target Interval")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getTargetInterval();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getTargetInterval();
            }

        } else if (setting.getKey().equals("Max Interval After Wrong")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaxIntervalAfterWrong();
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getMaxIntervalAfterWrong();
            }

        } else if (setting.getKey().equals("Wrong Interval Factor")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getWrongIntervalFactor());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getWrongIntervalFactor());
            }

        } else if (setting.getKey().equals("Correct Interval Factor")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getCorrectIntervalFactor());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getCorrectIntervalFactor());
            }

        } else if (setting.getKey().equals("Strong Interval Factor")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getStrongIntervalFactor());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getStrongIntervalFactor());
            }

        } else if (setting.getKey().equals("Early Correct Factor")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getEarlyCorrectFactor());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getEarlyCorrectFactor());
            }


        } else if (setting.getKey().startsWith("Play Count ")) {
            // The stored count is shown as is. The array must hold at least num entries.
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));

            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getPlayCounts()[num - 1];
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getPlayCounts()[num - 1];
            }
        } else if (setting.getKey().startsWith("Play Delay ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getPlayDelays()[num - 1];
            } else {
                listText = "" + this.getDataStore().getDefaultOptions().getPlayDelays()[num - 1];
            }

        } else if (setting.getKey().startsWith("Volume ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                // The array element becomes text through string concatenation, so it prints as
                // that type's default string form.
                listText = currentD2.getOptions().getVolumes()[num - 1] + "";
            } else {
                listText = this.getDataStore().getDefaultOptions().getVolumes()[num - 1] + "";
            }

        } else if (setting.getKey().equals("Sound Auto Play")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSoundAutoPlay() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isSoundAutoPlay() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Sound Allow Pause")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSoundAllowPause() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isSoundAllowPause() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }


        } else if (setting.getKey().startsWith("Slideshow Delay ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSlideshowDelays()[num - 1];
            } else {
                index = this.getDataStore().getDefaultOptions().getSlideshowDelays()[num - 1];
            }
            // A stored 50 displays "0.5". Every other value displays as its plain integer, so 2
            // gives "2" and 0 gives "0".
            if (index == 50) {
                listText = "0.5";
            } else {
                listText = index + "";
            }
        } else if (setting.getKey().startsWith("Slide Delay After Sound Sec ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSlideDelayAfterSoundSec()[num - 1];
            } else {
                index = this.getDataStore().getDefaultOptions().getSlideDelayAfterSoundSec()[num - 1];
            }
            // The raw stored number is shown with no unit. The percentage variant below does the
            // same.
            listText = index + "";


        } else if (setting.getKey().startsWith("Slide Delay After Sound Perc ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSlideDelayAfterSoundPerc()[num - 1];
            } else {
                index = this.getDataStore().getDefaultOptions().getSlideDelayAfterSoundPerc()[num - 1];
            }
            listText = index + "";


        } else if (setting.getKey().equals("Card Theme")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getCardTheme();
            } else {
                index = this.getDataStore().getDefaultOptions().getCardTheme();
            }
            // The label is the name of whatever theme Deck.themeFor returns for the stored index.
            // No index mapping is done here.
            listText = Deck.themeFor(index).getName();

        } else if (setting.getKey().equals("Show Footer")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getShowFooter();
            } else {
                index = this.getDataStore().getDefaultOptions().getShowFooter();
            }

            // 0 and any value not listed show None.
            if (index == 1) {
                listText = "Deck Name";
            } else if (index == 2) {
                listText = "Source Deck Name";
            } else if (index == 3) {
                listText = "Category 1";
            } else if (index == 4) {
                listText = "Category 2";
            } else {
                listText = "None";
            }

        } else if (setting.getKey().equals("Confirmation Play")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getConfirmationPlay();
            } else {
                index = this.getDataStore().getDefaultOptions().getConfirmationPlay();
            }
            // 0 and any value not listed show No.
            if (index == 1) {
                listText = "Always";
            } else if (index == 2) {
                listText = "If Auto Play";
            } else {
                listText = "No";
            }

        } else if (setting.getKey().equals("Confirmation Theme")) {
            if (currentD2 != null) {

                // An empty stored theme shows a built-in name instead of a blank entry. altTheme
                // picks which built-in name appears. A non-empty stored name is shown exactly as
                // stored.
                if (currentD2.getOptions().getConfirmationTheme().equals("")) {
                    if (altTheme) {
                        listText = "Japan";
                    } else {
                        listText = "Guitar";
                    }
                } else {
                    listText = currentD2.getOptions().getConfirmationTheme();
                }
            } else {
                // Same rule for the data store defaults: empty shows the built-in name chosen by
                // altTheme.
                if (this.getDataStore().getDefaultOptions().getConfirmationTheme().equals("")) {
                    if (altTheme) {
                        listText = "Japan";
                    } else {
                        listText = "Guitar";
                    }
                } else {
                    listText = this.getDataStore().getDefaultOptions().getConfirmationTheme();
                }
            }

        } else if (setting.getKey().equals("Confirmation Volume")) {
            if (currentD2 != null) {
                // The stored number is shown as a percentage string, so 80 gives "80%". No range
                // check is made here.
                listText = currentD2.getOptions().getConfirmationVolume() + "%";
            } else {
                listText = this.getDataStore().getDefaultOptions().getConfirmationVolume() + "%";
            }

        } else if (setting.getKey().equals("TTS Alternate Text")) {
            if (currentD2 != null) {
                // 1 shows square brackets and 2 shows curly braces. 0 and any other value show
                // Off.
                if (currentD2.getOptions().getTtsAlternateText() == 1) {
                    listText = "Inside [ ]";
                } else if (currentD2.getOptions().getTtsAlternateText() == 2) {
                    listText = "Inside { }";
                } else {
                    listText = "Off";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().getTtsAlternateText() == 1) {
                    listText = "Inside [ ]";
                } else if (this.getDataStore().getDefaultOptions().getTtsAlternateText() == 2) {
                    listText = "Inside { }";
                } else {
                    listText = "Off";
                }
            }

        } else if (setting.getKey().equals("TTS Ignore Text in Paren")) {
            if (currentD2 != null) {
                // The branch order is the reverse of the other boolean keys: true is tested first
                // and shows Yes.
                if (currentD2.getOptions().isTtsIgnoreTextInParen() == true) {
                    listText = "Yes";
                } else {
                    listText = "No";
                }
            } else {
                if (this.getDataStore().getDefaultOptions().isTtsIgnoreTextInParen() == true) {
                    listText = "Yes";
                } else {
                    listText = "No";
                }
            }

        } else if (setting.getKey().equals("TTS Pause TwoSpace")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTtsPauseTwoSpace());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getTtsPauseTwoSpace());
            }

        } else if (setting.getKey().equals("TTS Pause Period")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTtsPausePeriod());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getTtsPausePeriod());
            }


        } else if (setting.getKey().equals("TTS Pause Newline")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTtsPauseNewline());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getDataStore().getDefaultOptions().getTtsPauseNewline());
            }


        } else if (setting.getKey().equals("TTS Speed")) {
            if (currentD2 != null) {
                // Only the first entry of the speed array is shown, with a plus sign on positive
                // values: 3 gives "+3", -2 gives "-2", 0 gives "0". With no resolved deck this key
                // shows an empty string instead of reading the data store defaults as the other
                // keys do.
                final int index = currentD2.getOptions().getTtsSpeeds()[0];
                listText = String.format(Locale.US, "%s%d", (index > 0) ? "+" : "", index);
            } else {
                listText = "";
            }

        }

        // The result is null when the key matched no branch, so callers must handle a null label.
        return listText;

    }
}
