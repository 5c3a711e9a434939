/*
 * Shows a list of lessons, either as one pull-to-refresh list or, when the intent asks for mobile
 * projects, as a two-tab pager of fragments. Lessons come from the shared Lessons store's database
 * copy first, and from the server only when that copy is empty or the user pulls to refresh. The
 * Lessons singleton's isRefreshing flag is shared state: it is set before a download and cleared
 * on failure or by the enableRefresh callback. While the flag is set, a newly opened screen waits
 * rather than loading. Downloaded lessons are filtered to the current mode before they reach the
 * adapter or the tab fragments.
 */
package garratia.anl.wizlearnapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.viewpagerindicator.TitlePageIndicator;

import garratia.anl.Objects.Lesson;
import garratia.anl.Objects.Lessons;
import garratia.anl.ThirdParty.NiuListView;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LessonActivity extends FragmentActivity implements NiuListView.IXListViewListener, Lessons.OnSavedListener {
	// mode: mobile project or single lesson
	private boolean isMP;
	public static final String LESSON_SAVED_TMP_FILENAME = "les_saved";
	protected NiuListView listView;
	protected TextView headerTextView;
	private Button backBtn;
	private ProgressBar loadingBar;
	private LayoutInflater inflater;
	protected ArrayList<Lesson> lessons;
	/**
	 * User id read from shared preferences in onCreate; it is null when no user has been stored.
	 */
	protected String puid;
	private SharedPreferences sp;
	private MobileProAdapter adapter;
	private ViewPager viewPager;
	private TitlePageIndicator titleIndicator;
	/**
	 * Titles for the two pager tabs. The array length decides how many fragments loadMPView
	 * builds, and each index is passed to its fragment as the "id" argument.
	 */
	private int[] titles = new int[] { R.string.indicator_nor, R.string.indicator_pre };
	/**
	 * Built by loadMPView and null until then. getLessonFromInternet and updateMPFragments check
	 * for null because a download can start before the fragments exist.
	 */
	public List<Fragment> fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobilepro_layout);

		isMP = getIntent().getBooleanExtra("is_mp", false);
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingBar = (ProgressBar) this.findViewById(R.id.loading_mobilepro_bar);

		listView = (NiuListView) this.findViewById(R.id.mobilepro_listview);
		titleIndicator = (TitlePageIndicator) this.findViewById(R.id.mp_title_indicator);
		viewPager = (ViewPager) this.findViewById(R.id.mp_viewpager);
		headerTextView = (TextView) this.findViewById(R.id.mobilepro_header_logo);
		headerTextView.setText(getIntent().getStringExtra("header_title"));
		backBtn = (Button) this.findViewById(R.id.mobilepro_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LessonActivity.this.finish();
			}
		});

		// The spinner stays up until lessons are ready: getLessons hides it when the database has
		// rows, and otherwise the download callbacks hide it.
		loadingBar.setVisibility(View.VISIBLE);
		if (isMP) {
			viewPager.setVisibility(View.VISIBLE);
			titleIndicator.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
		}

		sp = this.getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE);
		puid = sp.getString("puid", null);

		// get lessons from db or internet
		if (Lessons.getInstance(this).isRefreshing) {
			// A refresh is still under way in the shared store, so the screen waits for the flag
			// to clear before reading the database.
			checkSaveStatus();
		} else {
			loadLessonView();
		}
	}

	/**
	 * Reads lessons only if this instance has none yet, then builds the view for the current mode.
	 * In list mode the adapter is created with whatever lessons holds at that moment, which may be
	 * empty until a download fills it.
	 */
	private void loadLessonView() {
		if (isMP) {
			if (lessons == null)
				getLessons();
			// Fragments are built after getLessons, so a download started from getLessons still
			// sees fragments as null.
			loadMPView();
		} else {
			if (lessons == null)
				getLessons();
			else
				loadingBar.setVisibility(View.GONE);
			loadLNView();
		}
	}

	/**
	 * Polls the shared isRefreshing flag once a second on a background thread. Once the flag is
	 * false, it moves to the UI thread to build the view, because views may only be touched there.
	 * An interrupt only prints its trace, and the loop keeps waiting.
	 */
	private void checkSaveStatus() {
		new Thread() {
			public void run() {
				while (Lessons.getInstance(LessonActivity.this).isRefreshing)
					try {
						// need thread sleep or the loop will consume too many resource
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadLessonView();
					}
				});
			};
		}.start();
	}

	/** load list view for normal lessons */

	private void loadLNView() {
		listView.setCacheColorHint(getResources().getColor(R.color.content_bg_color));
		listView.setPullLoadEnable(false);
		adapter = new MobileProAdapter(lessons);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(LessonActivity.this, LessonSubActivity.class);
				// The clicked position is one higher than the lesson's index, so row 1 opens
				// lessons.get(0).
				intent.putExtra("lesson", lessons.get(position - 1));
				intent.putExtra("header_title", headerTextView.getText().toString());
				startActivity(intent);
			}
		});
	}

	/**
	 * Builds one fragment per entry in titles and tells each its tab index through the "id"
	 * argument. It then attaches the pager and styles the title strip over it.
	 */
	private void loadMPView() {
		fragments = new ArrayList<Fragment>();
		for (int i = 0; i < titles.length; i++) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", i);
			MPFragment fragment = new MPFragment();
			fragment.setRetainInstance(true);
			fragment.setArguments(bundle);
			fragments.add(fragment);
		}
		viewPager.setAdapter(new MPagerAdapter(getSupportFragmentManager()));
		titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		titleIndicator.setTextColor(getResources().getColor(R.color.holo_blue));
		titleIndicator.setSelectedColor(getResources().getColor(R.color.black));
		titleIndicator.setViewPager(viewPager);
	}

	/**
	 * Pages come straight from the prebuilt fragments list, so the page count and order follow
	 * titles. Position 0 is titled with the first string resource and position 1 with the second.
	 */
	public class MPagerAdapter extends FragmentStatePagerAdapter {
		public MPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getString(titles[position]);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}

	/** mobile project and lesson */

	private void getLessons() {
		// Takes the database copy for the current mode. Registering as the listener lets the store
		// call enableRefresh once it finishes saving.
		lessons = Lessons.getInstance(this).readLessonOrMpFromDB(isMP);
		Lessons.getInstance(this).setListener(this);
		// An empty copy triggers a download; otherwise the cached rows are enough and the spinner
		// is hidden.
		if (lessons.size() == 0)
			getLessonFromInternet();
		else
			loadingBar.setVisibility(View.GONE);
	}

	/**
	 * Marks the store as refreshing and turns off pull-to-refresh on the main list and on every
	 * tab list that has a view, so no second download starts while this one runs. The request
	 * times out after 20000 ms.
	 */
	protected void getLessonFromInternet() {
		Lessons.getInstance(this).isRefreshing = true;
		listView.setPullRefreshEnable(false);
		if (isMP && fragments != null) {
			for (Fragment fragment : fragments) {
				if (((MPFragment) fragment).listView != null)
					((MPFragment) fragment).listView.setPullRefreshEnable(false);
			}
		}
		String url = DataManager.getLessonUrl(this);
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(20000);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			protected void handleSuccessMessage(String response) {
				super.handleSuccessMessage(response);

				// Parses the response through the store, then keeps only the rows for this mode.
				// An empty result still updates the views, and it also shows a toast.
				lessons = Lessons.getInstance(LessonActivity.this).getLessons(response);
				mobileProjectFilter();

				if (lessons.size() == 0)
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LessonActivity.this, "Sorry, no lesson resources.", Toast.LENGTH_LONG).show();
						}
					});
				if (!isMP) {
					loadingBar.setVisibility(View.GONE);
					// Points the list adapter at the new filtered list, because filtering created
					// a new object rather than changing the old one.
					adapter.updateAdapter(lessons);
					listView.stopRefresh();
				} else {
					loadingBar.setVisibility(View.GONE);
					updateMPFragments();
				}
				// reset isRefrshing later
			}

			@Override
			public void onFailure(Throwable throwable, String error) {
				super.onFailure(throwable, error);
				// A failure clears the flag here, since no save will follow to call enableRefresh.
				// The screen is then closed.
				Lessons.getInstance(LessonActivity.this).isRefreshing = false;
				if (!isMP) {
					loadingBar.setVisibility(View.GONE);
				}
				Toast.makeText(LessonActivity.this, "Failed to get lesson data from server.", Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Refreshes only the tabs whose list view already exists. For each one it reapplies the
	 * fragment's own filter, redraws its adapter, stops its refresh animation and hides its
	 * spinner.
	 */
	private void updateMPFragments() {
		if (fragments == null || fragments.size() <= 0)
			return;
		for (Fragment fragment : fragments) {
			// a tab with no view yet fills itself in onCreateView
			if (((MPFragment) fragment).listView == null)
				continue;
			((MPFragment) fragment).filterOutPreView();
			((MPFragment) fragment).adapter.notifyDataSetChanged();
			((MPFragment) fragment).listView.stopRefresh();
			((MPFragment) fragment).loadingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Adapter for the single-list mode that shows each lesson's title and creator name. It keeps a
	 * reference to the list it is given, not a copy.
	 */
	class MobileProAdapter extends BaseAdapter {
		private List<Lesson> lessons = null;

		public MobileProAdapter(List<Lesson> lessons) {
			super();
			this.lessons = lessons;
		}

		public List<Lesson> getLessons() {
			return this.lessons;
		}

		public void setLessons(List<Lesson> lessons) {
			this.lessons = lessons;
		}

		private void updateAdapter(List<Lesson> lessons) {
			this.lessons = lessons;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return lessons.size();
		}

		@Override
		public Object getItem(int position) {
			return lessons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so an id can point to a different lesson after a reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row only when no recycled view is offered, and caches its two text views
			// in the view's tag so recycled rows skip the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mobile_pro_item_layout, null);
				holder = new ViewHolder();
				holder.titleTextView = (TextView) convertView.findViewById(R.id.mobile_pro_title);
				holder.creatorTextView = (TextView) convertView.findViewById(R.id.mobile_pro_creator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleTextView.setText(lessons.get(position).getTitle());
			holder.creatorTextView.setText(lessons.get(position).getCreatorName());

			return convertView;
		}

		class ViewHolder {
			private TextView titleTextView;
			private TextView creatorTextView;
		}
	}

	/**
	 * Mobile project: filter out all normal lesson; Lesson: filter out all MP lesson;
	 *
	 * */
	private void mobileProjectFilter() {
		// Builds a new list. In mobile-project mode it keeps the rows whose mode equals
		// "mobileproject", ignoring case; in list mode it keeps all the others. For the modes
		// "MobileProject", "normal" and null, mobile-project mode keeps only the first, and list
		// mode keeps the other two, because a null mode becomes the text "null".
		ArrayList<Lesson> lessonCopy = new ArrayList<Lesson>();
		for (Lesson lesson : lessons) {
			String lessonMode = String.valueOf(lesson.getLessonMode());
			if (isMP) {
				if (lessonMode.equalsIgnoreCase("mobileproject"))
					lessonCopy.add(lesson);
			} else {
				if (!lessonMode.equalsIgnoreCase("mobileproject"))
					lessonCopy.add(lesson);
			}
		}
		lessons = lessonCopy;
	}

	@Override
	public void onRefresh() {
		// Stamps the pull header with the current time before a fresh download starts.
		listView.setRefreshTime(Utils.DateConvertor(new Date()));
		// Empties the current list in place, so no stale rows stay on screen while the download
		// runs.
		lessons.clear();
		// the normal list's adapter holds this same list
		if (!isMP)
			adapter.notifyDataSetChanged();

		loadingBar.setVisibility(View.VISIBLE);
		getLessonFromInternet();
	}

	@Override
	public void onLoadMore() {
		// not used
	}

	/**
	 * Called by the Lessons store when its save completes. The view changes are posted to the UI
	 * thread because the callback's thread is not guaranteed, and in mobile-project mode the tab
	 * lists are re-enabled as well as the main one.
	 */
	@Override
	public void enableRefresh() {
		// have finished save, set refreshing false and listview can be refreshed
		Lessons.getInstance(this).isRefreshing = false;

		if (listView != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					listView.setPullRefreshEnable(true);
					if (isMP) {
						// This loop requires that loadMPView has already built fragments.
						for (Fragment fragment : fragments) {
							if (((MPFragment) fragment).listView != null)
								((MPFragment) fragment).listView.setPullRefreshEnable(true);
						}
					}
				}
			});
		}
	}
}
