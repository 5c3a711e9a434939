/*
 * Shows a list of announcements fetched over HTTP and opens a tapped one in WebViewActivity.
 * onCreate binds the views, starts an asynchronous GET through AsyncHttpClient, then attaches the
 * item click listener. The response is parsed into the shared announces list in onSuccess, and
 * afterwards handleSuccessMessage attaches an AnnouncementListAdapter. A null or empty result
 * hides the loading bar and reveals the empty-list text through a Handler message, while a failure
 * shows a toast and closes the activity. The adapter and the click listener both read announces by
 * row position.
 */
package garratia.anl.wizlearnapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import garratia.anl.Objects.Announcement;
import garratia.anl.ThirdParty.SmartImageView;
import garratia.anl.Utility.DataManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class AnnouncementActivity extends Activity{
	
	private Button backBtn;
	private TextView noAnnouncementTextView;
	private ListView announceList;
	private LayoutInflater inflater;
	private ArrayList<Announcement> announces;
	private ProgressBar loadingBar;
	
	/**
	 * The Handler is created with the activity, so its messages run on the UI thread; any message,
	 * whatever its content, only reveals the empty-list text.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			noAnnouncementTextView.setVisibility(View.VISIBLE);
		}
	};


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement_layout);
		
		// Must run first, because the listeners and the request below use the fields it assigns.
		initViews();
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The request is asynchronous, so announces is still null here; rows exist to click only
		// once the adapter has been set after a successful parse.
		getAnnouncements();
		announceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// If encoding fails, url stays null and the intent is still sent with a null "url"
				// extra.
				String url = null;
				try {
					url = DataManager.getURL4Announcement(AnnouncementActivity.this, "Announcement", announces.get(position).getId());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				Intent intent = new Intent(AnnouncementActivity.this,
						WebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("type", "Announcement");
				// Putting the Announcement itself into the intent compiles only because it is
				// Serializable or Parcelable.
				intent.putExtra("announce", announces.get(position));
				startActivity(intent);
			}
		});
		
	}
	
	private void initViews() {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		backBtn = (Button) findViewById(R.id.announcement_back_btn);
		loadingBar = (ProgressBar) findViewById(R.id.loading_announcement_bar);
		announceList = (ListView) findViewById(R.id.announcement_listview);
		// Matching the cache colour hint to the content background keeps rows from being drawn in
		// the default hint colour while the list scrolls.
		announceList.setCacheColorHint(getResources().getColor(R.color.content_bg_color));
		noAnnouncementTextView = (TextView) findViewById(R.id.no_announcemment_textview);
		// Stays hidden until the handler reports an empty or null result.
		noAnnouncementTextView.setVisibility(View.GONE);
	}
	
	private void getAnnouncements(){
		String url = DataManager.getAnnouncementListUrl(AnnouncementActivity.this);
		final AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			protected void handleSuccessMessage(String response) {
				// the super call runs onSuccess, which fills the list
				super.handleSuccessMessage(response);
				
				// The parser may return null, so the adapter is only created when there is a list;
				// an empty list still gets an adapter with zero rows.
				if(announces != null){
					announceList.setAdapter(new AnnouncementListAdapter());
				}
			}

			@Override
			public void onFailure(Throwable error, String response) {
				// The loading bar is not hidden on this path; the toast is queued, the thread
				// pauses for 1000 ms, and then the activity finishes.
				super.onFailure(error, response);
				Toast.makeText(AnnouncementActivity.this, "Network connection error !", Toast.LENGTH_LONG).show();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AnnouncementActivity.this.finish();
			}

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				announces = DataManager.parseXml4Announcement(response);
				loadingBar.setVisibility(View.GONE);
				
				// Both a null list and a list of size 0 lead to the same empty-list message.
				if(announces == null || announces.size() == 0){
					Message msg = handler.obtainMessage();
					msg.sendToTarget();
				}
			}
		});
	}
	
	private class AnnouncementListAdapter extends BaseAdapter {

		/**
		 * Safe from null only because the adapter is created after the check in
		 * handleSuccessMessage.
		 */
		public int getCount() {
			return announces.size();
		}

		public Object getItem(int position) {
			return announces.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its child views looked up once, then stored in the tag; a
			// recycled row reuses that holder instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(
						R.layout.announcement_item_layout, null);
				holder.authorPhotoImageView = (SmartImageView) convertView
						.findViewById(R.id.announcement_author_photo);
				holder.authorNameTextView = (TextView) convertView
						.findViewById(R.id.announcemrnt_author_name);
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.announcement_title_text);
				holder.attachImageView = (ImageView) convertView.findViewById(R.id.attach_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The photo path from the announcement is appended to a fixed host prefix.
			holder.authorPhotoImageView.setImageUrl(
					"http://lms.portal.example/" + announces.get(position).getAuthorPhotoUrl(), R.drawable.portrait);

			// Both branches set the background, text colour and text, so a recycled row never
			// keeps the other state's styling.
			if (announces.get(position).isRead()) {
				convertView.setBackgroundColor(getResources().getColor(R.color.read_color));
				holder.authorNameTextView.setText(announces.get(position)
						.getAuthor());
				holder.titleTextView.setTextColor(getResources().getColor(R.color.coy_dark_gray));
				holder.titleTextView
						.setText(announces.get(position).getTitle());
			} else {
				// a recycled row may still have the read row's colours
				convertView.setBackgroundColor(Color.TRANSPARENT);
				holder.titleTextView.setTextColor(getResources().getColor(R.color.black));
				// Author and title are wrapped in bold tags and parsed as HTML, so any markup
				// inside them is also interpreted.
				holder.authorNameTextView.setText(Html
						.fromHtml("<b>" + announces.get(position).getAuthor()
								+ "</b>"));
				holder.titleTextView.setText(Html
						.fromHtml("<b>" + announces.get(position).getTitle()
								+ "</b>"));
			}
			// A count of 0 or less hides the icon; visibility is set both ways because rows are
			// recycled.
			if(announces.get(position).getAttachCount() <= 0){
				holder.attachImageView.setVisibility(View.GONE);
			}else{
				holder.attachImageView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * Caches the four child views of one inflated row.
		 */
		private class ViewHolder {
			private SmartImageView authorPhotoImageView;
			private TextView authorNameTextView;
			private TextView titleTextView;
			private ImageView attachImageView;
		}
	}
}
