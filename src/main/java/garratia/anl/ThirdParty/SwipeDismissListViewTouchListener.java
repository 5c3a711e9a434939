package garratia.anl.ThirdParty;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a list row sideways by more than half its width to dismiss it. The callback removes the
 * item; the row itself is put back in place for reuse.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	private ListView listView;
	private OnDismissCallback callback;
	private int slop;

	private float downX;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping;
	private boolean paused;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		this.listView = listView;
		this.callback = callback;
		this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/** Swiping is paused while the list is being scrolled by touch. */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			reset();
			if (paused)
				return false;
			// find the row under the finger
			int position = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != ListView.INVALID_POSITION) {
				downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
				if (downView != null) {
					downPosition = position;
					downX = ev.getRawX();
				}
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			if (downView == null || paused)
				return false;
			float deltaX = ev.getRawX() - downX;
			if (!swiping && Math.abs(deltaX) > slop) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				// cancel the list's own press / scroll handling
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				return true;
			}
			return false;

		case MotionEvent.ACTION_UP:
			if (downView == null || !swiping) {
				reset();
				return false;
			}
			float dx = ev.getRawX() - downX;
			if (Math.abs(dx) > downView.getWidth() / 2) {
				int[] positions = new int[] { downPosition };
				downView.setTranslationX(0);
				reset();
				callback.onDismiss(listView, positions);
			} else {
				reset();
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
			boolean wasSwiping = swiping;
			reset();
			return wasSwiping;
		}
		return false;
	}

	// puts the row back and forgets the gesture
	private void reset() {
		if (downView != null)
			downView.setTranslationX(0);
		downView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}

	/** Told which list positions were swiped away (highest first). */
	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}
}
