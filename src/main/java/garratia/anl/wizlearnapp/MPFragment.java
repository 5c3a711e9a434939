/*
 * Shows one tab of lessons from the hosting LessonActivity in a pull-to-refresh list, picking its
 * share by the "id" argument. filterOutPreView copies matching lessons from the activity into this
 * fragment's own list, which MPAdapter reads directly for every row. loadingBar must exist before
 * filterOutPreView runs, since it hides the bar at the end. A tap opens LessonSubActivity with the
 * chosen lesson, and a pull refresh empties every tab's list before asking the activity to reload.
 */
package garratia.anl.wizlearnapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import garratia.anl.Objects.Lesson;
import garratia.anl.Objects.Lessons;
import garratia.anl.ThirdParty.NiuListView;

import java.util.ArrayList;
import java.util.List;

public class MPFragment extends Fragment implements NiuListView.IXListViewListener{
	
	protected ProgressBar loadingBar;
	protected NiuListView listView;
	private LayoutInflater inflater;
	
	/**
	 * This fragment's own list of lesson references; filterOutPreView only appends to it, so it is
	 * cleared in onRefresh before the next fill to avoid duplicate rows.
	 */
	private List<Lesson> lessons;
	protected MPAdapter adapter;
	
	/**
	 * Read from the "id" argument in onCreate and stays 0 when there are no arguments; values
	 * other than 0 and 1 leave the list empty.
	 */
	private int id = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getArguments() == null ? 0: getArguments().getInt("id");
		lessons = new ArrayList<Lesson>();
	}

	// id 0 keeps the other lessons, id 1 keeps the ones with permission 7, 135 or 4 or created by the user, marked as preview
	protected void filterOutPreView() {
		if(id == 0){
			// Returning here leaves loadingBar visible.
			if(getActivity() == null){
				return;
			}
			for(Lesson mLesson: ((LessonActivity)getActivity()).lessons){
				// Only the first permission of each lesson is checked, so each lesson needs at
				// least one.
				if(mLesson.getPermissions().get(0).getPermissionNum() != 7 &&
						mLesson.getPermissions().get(0).getPermissionNum() != 135 && 
						mLesson.getPermissions().get(0).getPermissionNum() != 4 &&
						!((LessonActivity)getActivity()).puid.equalsIgnoreCase(mLesson.getCreatorPUID()))
					lessons.add(mLesson);
			}
		}else if(id == 1){
			if(getActivity() == null){
				return;
			}
			for(Lesson mLesson: ((LessonActivity)getActivity()).lessons){
				if(mLesson.getPermissions().get(0).getPermissionNum() == 7 ||
						mLesson.getPermissions().get(0).getPermissionNum() == 135 || 
						mLesson.getPermissions().get(0).getPermissionNum() == 4 ||
						((LessonActivity)getActivity()).puid.equalsIgnoreCase(mLesson.getCreatorPUID()) ) {
					// Sets the flag on the same Lesson object the activity's list holds.
					mLesson.setPreview(true);
					lessons.add(mLesson);
				}
			}
		}
			// Also reached for ids other than 0 and 1, so the bar hides over an empty list.
			loadingBar.setVisibility(View.GONE);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onActivityCreated(savedInstanceState);
        
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.mp_fragment, container, false);
		// Kept for MPAdapter.getView, which inflates its rows with it.
		this.inflater = inflater;
		listView = (NiuListView) rootView
				.findViewById(R.id.mp_fragment_lisview);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.loading_mp_fragment_bar);
		loadingBar.setVisibility(View.VISIBLE);
		// Fills the tab from the activity's lessons, whether the reply came before this view or
		// comes after it (LessonActivity.updateMPFragments then fills it).
		filterOutPreView();
		// Only pull-to-refresh is used; onLoadMore does nothing.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		adapter = new MPAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), LessonSubActivity.class);
                // The clicked position is shifted down by one before indexing lessons, so position
                // 1 opens lessons.get(0).
                intent.putExtra("lesson", lessons.get(position - 1));
                intent.putExtra("header_title", ((LessonActivity)getActivity()).headerTextView.getText().toString());
                getActivity().startActivity(intent);
                Bundle params = new Bundle();
                params.putString("cate_id", "Native View");
                params.putString("act_id", "Open Mobile Project");
                params.putString("lbl_id", "Mobile Project View");
            }
        });
		return rootView;
	}

	class MPAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Reads lessons live, so calling notifyDataSetChanged after changing the list is
			// enough to redraw it.
			return lessons.size();
		}

		@Override
		public Object getItem(int position) {
			return lessons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in its tag is reused.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.mobile_pro_item_layout, null);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.mobile_pro_title);
				holder.creatorTextView = (TextView) convertView.findViewById(R.id.mobile_pro_creator);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleTextView.setText(lessons.get(position).getTitle());
			holder.creatorTextView.setText(lessons.get(position).getCreatorName());
			return convertView;
		}
		
		class ViewHolder{
			private TextView titleTextView;
			private TextView creatorTextView;
		}
	}

	@Override
	public void onRefresh() {
		// Refreshes only while the activity's own list allows pull refresh; otherwise it turns
		// pull refresh off for this list.
		if(getActivity()!= null  && ((LessonActivity) getActivity()).listView.ismEnablePullRefresh()){
			loadingBar.setVisibility(View.VISIBLE);
			// Each entry in the activity's fragments is cast to MPFragment, so every tab there
			// must be one.
			for(Fragment f : ((LessonActivity) getActivity()).fragments){
				if(((MPFragment) f).lessons != null){
					((MPFragment) f).lessons.clear();
					((MPFragment)f).adapter.notifyDataSetChanged();
				}
			}
			
			((LessonActivity) getActivity()).onRefresh();
		}else
			listView.setPullRefreshEnable(false);
	}

	@Override
	public void onLoadMore() {
		
	}
}
