/*
 * Frame that stacks the deck list, a full-size touch-catching overlay and a two-button action
 * menu. setup must be called after construction, because it creates the overlay and menu and gives
 * the list the CommandHandler through which it reports swipes and asks about overlay state. A left
 * swipe places the menu over the swiped row and slides it in from the right; touching the overlay
 * or choosing Edit slides it out. Button choices go to the ResultCallback together with the swiped
 * row's position.
 */
package app.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.callback.CommandHandler;
import callback.ResultCallback;
import listener.RowClickListener;
import app.settings.AppSettings;
import app.settings.AppUtils;
import table.TableDef;

/**
 * Wrapper view that combines a TableListView (the deck list) with a slide-out
 * edit/delete action menu triggered by swiping left on a deck row.
 * The menu slides in from the right edge.
 */
public class SwipeDeckLayout extends FrameLayout {

	private static final AppUtils uiHelper = AppUtils.getInstance();
	private static final AppSettings appSettings = AppSettings.getInstance();

	private TableListView deckView;
	private LinearLayout menuLayout;
	private boolean overlayVisible;
	/**
	 * Position of the row the menu was last opened for; sent with the Edit and Delete results.
	 */
	private int swipePosition;
	/**
	 * The ResultCallback for menu choices; the RowClickListener is passed straight to the list
	 * instead.
	 */
	private ResultCallback listener;
	private Context context;
	private View overlay;

	public SwipeDeckLayout(Context context, TableDef tableDef, boolean darkMode, RowClickListener listener, ResultCallback callback)
	{
		super(context);

		this.context = context;
		this.listener = callback;

		deckView = new TableListView(context, tableDef, darkMode, listener);
		addView(deckView, -2);
	}

	/**
	 * Two buttons 140 scaled units wide, together matching the scale(280) width used by showMenu
	 * and hideMenu. The menu starts GONE.
	 */
	private LinearLayout createMenu()
	{
		LinearLayout layout = new LinearLayout(context);

		// Edit button (gray)
		Button editButton = new Button(context);
		editButton.setText(uiHelper.translate("Edit"));
		editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiHelper.scale(26));
		uiHelper.styleButton(editButton, Color.WHITE, 0xFF989898, 0xFF707070);
		layout.addView(editButton, new LinearLayout.LayoutParams(uiHelper.scale(140), FrameLayout.LayoutParams.MATCH_PARENT));
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onEditClicked(); }
		});


		// Delete button (red)
		Button deleteButton = new Button(context);
		deleteButton.setText(uiHelper.translate("Delete"));
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, uiHelper.scale(26));
		uiHelper.styleButton(deleteButton, Color.WHITE, 0xFFFF382E, 0xFFD93027);
		layout.addView(deleteButton, new LinearLayout.LayoutParams(uiHelper.scale(140), FrameLayout.LayoutParams.MATCH_PARENT));
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { onDeleteClicked(); }
		});

		layout.setVisibility(View.GONE);

		return layout;
	}

	/**
	 * With a callback set, the menu stays open after Delete is reported; it slides away here only
	 * when no callback exists.
	 */
	private void onDeleteClicked()
	{
		if (listener != null)
			listener.onResult("DeleteDeck", swipePosition);
		else
			hideMenu();
	}

	private void onEditClicked()
	{
		if (listener != null)
			listener.onResult("EditDeck", swipePosition);
		hideMenu();
	}

	/**
	 * The menu first snaps to its open position so the slide always starts from there, then moves
	 * to listWidth, just past the right edge, over 180 ms. With a list 1080 wide it goes from 800
	 * to 1080. The overlay and menu are hidden only at the end, so the overlay keeps blocking the
	 * list during the slide.
	 */
	private void hideMenu()
	{
		int listWidth = deckView.getWidth();
		int menuWidth = uiHelper.scale(280);

		menuLayout.setTranslationX(listWidth - menuWidth);
		ObjectAnimator animator = ObjectAnimator.ofFloat(menuLayout, "translationX", listWidth);
		animator.setDuration(180);
		animator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				overlay.setVisibility(GONE);
				menuLayout.setVisibility(GONE);
				overlayVisible = false;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
		});
		animator.start();
	}

	/**
	 * "SwipeLeft" opens the menu for the position, "OverlayVisible" returns a Boolean for the list
	 * to check, and any other command returns null.
	 */
	private Object handleCommand(String command, int position)
	{
		if (command.equals("SwipeLeft"))
		{
			showMenu(position);
			return null;
		}
		else if (command.equals("OverlayVisible"))
		{
			return overlayVisible;
		}
		return null;
	}

	/**
	 * Converts the list position to a child index, since only rows on screen have child views:
	 * with position 15 and first visible row 12, child 3 is used. Returns without change when the
	 * list is empty, the position is negative, or the row is off screen.
	 */
	private void showMenu(int position)
	{
		View firstChild = deckView.getChildAt(0);
		int firstVisible = firstChild == null ? -1 : deckView.getPositionForView(firstChild);

		if (position >= 0 && firstVisible >= 0)
		{
			int childIndex = position - firstVisible;
			View row = deckView.getChildAt(childIndex);
			if (row == null)
				return;

			overlay.setVisibility(VISIBLE);
			overlayVisible = true;

			swipePosition = position;

			int top = row.getTop();
			int bottom = row.getBottom();
			int rowHeight = bottom - top;
			int listWidth = deckView.getWidth();
			int menuWidth = uiHelper.scale(280);

			// Set menu layout params (width = menuWidth, height = row height)
			FrameLayout.LayoutParams menuLP = (FrameLayout.LayoutParams)menuLayout.getLayoutParams();
			menuLP.width = menuWidth;
			menuLP.height = rowHeight;
			menuLayout.setLayoutParams(menuLP);
			menuLayout.setVisibility(View.VISIBLE);

			// Start off-screen to the right, same height and Y as the swiped row
			menuLayout.setTranslationY(top);
			// Placing the menu at listWidth before animating puts it just off the right edge, so
			// it slides in to end flush with that edge.
			menuLayout.setTranslationX(listWidth);
			ObjectAnimator animator = ObjectAnimator.ofFloat(menuLayout, "translationX", listWidth - menuWidth);
			animator.setDuration(180);
			animator.start();

		}
	}

	public void setup()
	{
		// Transparent overlay that blocks touches to the list when menu is shown
		overlay = new View(context);
		overlay.setClickable(true);
		overlay.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning false lets the clickable overlay's own touch handling consume the
				// event, so the touch that closes the menu never reaches the list.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					hideMenu();
				return false;
			}
		});
		overlay.setVisibility(GONE);
		addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// The menu is added after the overlay, so it sits above it and its buttons still receive
		// taps while the overlay blocks the list.
		menuLayout = createMenu();
		addView(menuLayout);

		CommandHandler handler = new CommandHandler()
		{
			@Override
			public Object handleCommand(String command, int position)
			{
				return SwipeDeckLayout.this.handleCommand(command, position);
			}
		};
		deckView.setOverlayListener(handler);
	}

	/**
	 * Hides at once without animation, unlike dismissMenu, which slides the menu out.
	 */
	public void hideOverlay()
	{
		if (overlayVisible)
		{
			overlay.setVisibility(GONE);
			menuLayout.setVisibility(GONE);
			overlayVisible = false;
		}
	}

	public void dismissMenu()
	{
		if (overlayVisible)
			hideMenu();
	}

	public TableListView getDeckView()
	{
		return deckView;
	}
}
