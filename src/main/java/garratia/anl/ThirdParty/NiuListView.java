/*
 * Adds a pull-down header above a ListView's rows. onTouchEvent grows the header by half of each
 * downward drag while the top of the list is visible. A release past triggerHeight locks the
 * header at that height, shows the loading hint and calls the listener's onRefresh. Further pulls
 * are then ignored until the caller invokes stopRefresh, which collapses the header. All header
 * state is headerContent's layout height, read and written through getHeaderHeight and
 * setHeaderHeight.
 */
package garratia.anl.ThirdParty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header. The header is the first (not selectable) header view,
 * so adapter rows start at list position 1.
 */
public class NiuListView extends ListView {

	private static final String HINT_NORMAL = "Pull down to refresh";
	private static final String HINT_READY = "Release to refresh";
	private static final String HINT_LOADING = "Loading...";

	private LinearLayout headerContent;
	private TextView hintTextView;
	private TextView timeTextView;
	/**
	 * Pull threshold in pixels, 60dp scaled by screen density; at density 2.0 it is 120 px.
	 */
	private int triggerHeight;

	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean refreshing = false;
	/**
	 * -1 marks that no touch is being tracked; the next event then seeds it so the first move has
	 * a real start point.
	 */
	private float lastY = -1;
	private IXListViewListener listener;

	public NiuListView(Context context) {
		super(context);
		initHeader(context);
	}

	public NiuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeader(context);
	}

	public NiuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}

	// header: hint line and time line, bottom aligned, starts collapsed. The height is set on an
	// inner box, since the list measures a zero-height row at its full size.
	private void initHeader(Context context) {
		triggerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		headerContent = new LinearLayout(context);
		headerContent.setOrientation(LinearLayout.VERTICAL);
		headerContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

		hintTextView = new TextView(context);
		hintTextView.setText(HINT_NORMAL);
		hintTextView.setGravity(Gravity.CENTER);
		headerContent.addView(hintTextView);

		timeTextView = new TextView(context);
		timeTextView.setGravity(Gravity.CENTER);
		timeTextView.setTextSize(12);
		headerContent.addView(timeTextView);

		LinearLayout headerView = new LinearLayout(context);
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		headerView.addView(headerContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerView, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
	}

	public boolean ismEnablePullRefresh() {
		return mEnablePullRefresh;
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	/** Collapses the header and restores the hint. */
	public void stopRefresh() {
		refreshing = false;
		hintTextView.setText(HINT_NORMAL);
		setHeaderHeight(0);
	}

	public void setRefreshTime(String time) {
		timeTextView.setText(time);
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		// Negative heights are clamped to 0, so dragging back up cannot shrink the header below
		// closed.
		lp.height = height < 0 ? 0 : height;
		headerContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1)
			lastY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Example at density 2.0: a move from y 400 to 700 gives deltaY 300 and adds 150 px.
			// That passes the 120 px trigger, so the hint switches to release.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// the header follows half of the pull while the top of the list is shown
			if (mEnablePullRefresh && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / 2));
				hintTextView.setText(getHeaderHeight() > triggerHeight ? HINT_READY : HINT_NORMAL);
				// Keeps the list pinned to the header row while it grows, so the pull opens the
				// header instead of scrolling the rows.
				setSelection(0);
			}
			break;
		default:
			// up or cancel
			lastY = -1;
			// While refreshing, a release leaves the header at triggerHeight; only stopRefresh
			// closes it.
			if (!refreshing) {
				// Only a real up past the trigger starts a refresh; a cancel or a short pull snaps
				// the header shut.
				if (mEnablePullRefresh && ev.getAction() == MotionEvent.ACTION_UP
						&& getHeaderHeight() > triggerHeight) {
					refreshing = true;
					hintTextView.setText(HINT_LOADING);
					setHeaderHeight(triggerHeight);
					if (listener != null)
						listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		// The event always reaches ListView too, so normal scrolling and clicks keep working
		// during a pull.
		return super.onTouchEvent(ev);
	}

	/** Callbacks of the pull actions. */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
