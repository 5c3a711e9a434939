/*
 * Puts an unselectable prompt row in front of a wrapped adapter's items. Each per-position call
 * maps spinner position p to wrapped position p - EXTRA, and position 0 is answered here with a
 * view tagged PROMPT_TAG. Count, ids, view types and observers all go to the wrapped adapter, so
 * its data changes reach the spinner with no bookkeeping here.
 */
package garratia.anl.ThirdParty;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a SpinnerAdapter and puts a "nothing selected" prompt at position 0. Position p of the
 * spinner is position p - 1 of the wrapped adapter.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

	/**
	 * Number of rows placed before the wrapped items; getCount adds it and the position methods
	 * subtract it.
	 */
	protected static final int EXTRA = 1;
	// marks the views made here, so they are never handed to the wrapped adapter
	private static final Object PROMPT_TAG = new Object();

	protected SpinnerAdapter adapter;
	protected Context context;
	protected int nothingSelectedLayout;
	protected LayoutInflater layoutInflater;

	public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
		this.adapter = adapter;
		this.context = context;
		this.nothingSelectedLayout = nothingSelectedLayout;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			View view = layoutInflater.inflate(nothingSelectedLayout, parent, false);
			view.setTag(PROMPT_TAG);
			return view;
		}
		// A recycled prompt view is swapped for null, so the wrapped adapter never gets a view it
		// did not make.
		return adapter.getView(position - EXTRA, wrappedView(convertView), parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// the prompt is not offered in the drop-down list
			View view = new View(context);
			view.setTag(PROMPT_TAG);
			view.setClickable(false);
			return view;
		}
		return adapter.getDropDownView(position - EXTRA, wrappedView(convertView), parent);
	}

	private View wrappedView(View convertView) {
		return convertView != null && convertView.getTag() == PROMPT_TAG ? null : convertView;
	}

	@Override
	public int getCount() {
		// asked each time: the wrapped list can change
		return adapter.getCount() + EXTRA;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - EXTRA);
	}

	@Override
	public long getItemId(int position) {
		// Position 0 yields 0 - EXTRA, that is -1, as the prompt has no item of its own.
		return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the prompt out of view recycling, so getViewTypeCount needs
		// no extra type for it.
		return position == 0 ? Adapter.IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - EXTRA);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// With areAllItemsEnabled returning false, this keeps the prompt from being picked while
		// positions 1 and up stay enabled.
		return position != 0;
	}
}
