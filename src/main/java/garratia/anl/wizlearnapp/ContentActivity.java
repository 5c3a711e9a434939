/*
 * Downloads the content list, parses it into CDT_Content_Android items and shows their titles;
 * tapping an item opens ContentSubMenuActivity with its id and title. Without a network only a
 * toast appears: the views are not looked up, and no request is made and no listeners are set.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import garratia.anl.Objects.CDT_Content_Android;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.Utils;
import garratia.anl.Utility.XMLParser;
import garratia.anl.network.RequestListener;
import garratia.anl.network.RestfulCall;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Content Page.
 * Displays all of the contents.
 * 
 */

public class ContentActivity extends Activity {
	
	private Button backBtn;
	private ProgressBar loadingBar;
	
	private ListView contentListView;
	
	/**
	 * Set only when a response is parsed. The adapter reads this field directly, so it is attached
	 * only after the list holds items.
	 */
	private ArrayList<CDT_Content_Android> contents;
	private LayoutInflater inflater;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_layout);
		
		if(!Utils.hasNetwork(this))
			Toast.makeText(this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
		else{
			initViews();
			getContentInfo();
			
			backBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			contentListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position,
						long id) {
					Intent intent = new Intent();
					intent.setClass(ContentActivity.this, ContentSubMenuActivity.class);
					// The position indexes contents directly because the adapter lists it in
					// order.
					intent.putExtra("id", contents.get(position).getID());
					intent.putExtra("title", contents.get(position).getTitle());
					startActivity(intent);
				}
			});
		}
	}
	
	private void initViews(){
		loadingBar = (ProgressBar)findViewById(R.id.loading_contentitem_bar);
		backBtn = (Button)findViewById(R.id.content_back_btn);
		contentListView = (ListView)findViewById(R.id.content_listview);
		contentListView.setCacheColorHint(getResources().getColor(R.color.content_bg_color));
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private void getContentInfo(){
		
		String url = DataManager.getContentUrl(this);
		
		RestfulCall.getInstance().request(url, new RequestListener() {
			
			@Override
			public void onComplete(final String response, Object state) {
				// Parsing and view updates run inside runOnUiThread, so they happen on the UI
				// thread whichever thread calls onComplete.
				runOnUiThread(new Runnable() {
					public void run() {
						// The bar hides on any response, including an empty or unparsable one,
						// which shows an error toast instead of a list.
						loadingBar.setVisibility(View.GONE);
						contents = (ArrayList<CDT_Content_Android>)XMLParser.getInstance().startParsing(CDT_Content_Android.class, response);
						if((contents != null) && (contents.size() > 0))
							contentListView.setAdapter(new ListViewAdapter());
						else
							Toast.makeText(ContentActivity.this, "Loading Error...", Toast.LENGTH_LONG).show();
					};
				});
			}
			
			// The failure callbacks only show the exception text; the loading bar stays visible
			// and no list is attached.
			@Override
			public void onIOException(IOException e, Object state) {
				Utils.toastMessage(ContentActivity.this, e.toString());
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				Utils.toastMessage(ContentActivity.this, e.toString());
			}

			@Override
			public void onIllegalStateException(IllegalStateException e,
					Object state) {
				Utils.toastMessage(ContentActivity.this, e.toString());
			}
		});
	}
	
	private class ListViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return contents.size();
		}

		@Override
		public Object getItem(int position) {
			return contents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder tag and shows only each item's title.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = inflater.inflate(R.layout.content_item_layout, null);
				viewHolder.textView = (TextView)view.findViewById(R.id.content_text);
				view.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.textView.setText(contents.get(position).getTitle());
			return view;
		}
		
		class ViewHolder{
			private TextView textView;
		}
		
	}

}
