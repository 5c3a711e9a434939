/*
 * Shows contact departments with their staff counts. Contacts come from the local "contact" table,
 * or, when that table yields no rows, they are downloaded, parsed, saved row by row and then
 * grouped. getContacts always reads the DB first, and that read also creates dbHelper, which
 * saving and refreshing use later. A download is parsed on a worker thread, which passes its
 * result to the UI through the handler's LOADING_SUCCESS message. The refresh button posts
 * REFRESH, which clears all shared lists and reloads. Both the worker and the refresh step hold
 * the activity's lock, so they never change the lists at the same time.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import garratia.anl.Objects.PPUserProfile;
import garratia.anl.Utility.DataBaseHelper;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.Utils;
import garratia.anl.Utility.XMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contact Department Page.
 * Displays all of the contact departments.
 * 
 */

public class ContactActivity extends Activity {
	
	private final String TAG = "ContactActivity";
	
	private ProgressBar loadingBar;
	
	private Button backBtn,refreshBtn;
	
	private LayoutInflater inflater;
	
	private ListView contactListView;
	
	private DepartmentListViewAdapter adapter;
	
	/**
	 * Message codes for handler: LOADING_SUCCESS shows the built list, and REFRESH clears the
	 * state and reloads.
	 */
	private final int LOADING_SUCCESS = 1;
	private final int REFRESH = 2;
	
	private ArrayList<PPUserProfile> contacts;
	
	/**
	 * departments and staffCounts are parallel lists: staffCounts.get(i) is the number of contacts
	 * in departments.get(i). The adapter holds these same list objects, so they are cleared and
	 * refilled rather than replaced.
	 */
	private ArrayList<String> departments;
	private ArrayList<Integer> staffCounts;
	
	/**
	 * Running tally of contacts per department name, filled by getDepartment. It must be cleared
	 * before each rebuild, or the new counts would be added to the previous ones.
	 */
	private Map<String,Integer> map = new HashMap<String,Integer>();
	
	private DataBaseHelper dbHelper;
	
	/**
	 * Created along with the activity on the main thread, so its messages run where the views may
	 * be changed.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_SUCCESS:
				contactListView.setVisibility(View.VISIBLE);
				loadingBar.setVisibility(View.GONE);
				adapter.setList(departments, staffCounts);
				// The download path arrives here with no adapter attached, while the cached path
				// attaches it in getContacts, so the adapter is attached only once.
				if(contactListView.getAdapter() == null)
					contactListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case REFRESH:
				
				contactListView.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				
				// Waits for a download still saving and counting, and drops the success message
				// it sent for the lists cleared here.
				synchronized (ContactActivity.this) {
					handler.removeMessages(LOADING_SUCCESS);
					dbHelper.reCreateTable("contact");
					departments.clear();
					contacts.clear();
					staffCounts.clear();
					map.clear();
					// Rereads the table and downloads again if it yields no rows.
					getContacts();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_department_layout);
		initViews();
		getContacts();
		
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		refreshBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Message msg = handler.obtainMessage();
				msg.what = REFRESH;
				msg.sendToTarget();
			}
		});
		
		contactListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(ContactActivity.this, ContactUserActivity.class);
				// The position indexes departments because the adapter shows that list in order;
				// ContactUserActivity uses the name as the departname filter of its query.
				intent.putExtra("department", departments.get(position));
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Uses the cached rows when there are any, otherwise downloads. On the cached path the
	 * grouping runs here on the UI thread and the adapter is attached at once.
	 */
	private void getContacts(){
		
			getContactFromDB();
			
			if( contacts.size() == 0 )
			{
				getContactFromInternet();
			}
			else
			{
				loadingBar.setVisibility(View.GONE);
				getDepartment();
				adapter.setList(departments, staffCounts);
				contactListView.setAdapter(adapter);
			}
	}
	
	/**
	 * Groups contacts by group name into map, then lists the names sorted, with their counts in
	 * the same order. Example: groups HR, IT, HR give map {HR=2, IT=1}, departments [HR, IT] and
	 * staffCounts [2, 1]. It appends without clearing, so callers clear the lists first.
	 */
	private void getDepartment(){
		String departName;
		
		for (PPUserProfile contact : contacts) {
			
			departName = contact.getGroupName();
			if(map.get(departName) == null)
			{
				map.put(departName, 1);
			}else{
				map.put(departName,map.get(departName)+1);
			}
		}
		
		Iterator<String> iterator = map.keySet().iterator();
		
		while (iterator.hasNext()) {
			departments.add(iterator.next());
		}
		
		Collections.sort(departments);
		
		for (String string : departments) {
			staffCounts.add(map.get(string));
		}
	}
	
	/**
	 * Without a network only a toast is shown and the loading bar stays visible. On a failed
	 * request the message is shown and the activity closes.
	 */
	private void getContactFromInternet(){
		if (!Utils.hasNetwork(this))
		{
			Toast.makeText(this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
		}
		else
		{
			String url = DataManager.getContactListUrl(this);
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.get(url, new AsyncHttpResponseHandler() {
				protected void handleSuccessMessage(final String response) {
					super.handleSuccessMessage(response);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Under the activity's lock, so a refresh waits until the lists are built.
							synchronized (ContactActivity.this) {
								// Replaces contacts with the parsed list. When that list is empty
								// nothing is saved and no success message is sent, so the loading
								// bar stays.
								contacts = (ArrayList<PPUserProfile>)XMLParser.getInstance().startParsing(PPUserProfile.class, response);
								if(contacts.size() != 0)
								{
									for (PPUserProfile contact : contacts) {
										// saveContact2DB takes the same lock again; Java monitors
										// are reentrant, so this thread does not block on itself.
										saveContact2DB(contact);
									}
									getDepartment();
									Message msg = handler.obtainMessage();
									msg.what = LOADING_SUCCESS;
									msg.sendToTarget();
								}
							}
						}
					}).start();
				};
				@Override
				public void onFailure(Throwable error, String message) {
					super.onFailure(error, message);
					Toast.makeText(ContactActivity.this, message, Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}
	}
	
	/**
	 * Appends every row of the contact table to contacts, mapping each column to its profile
	 * field, and closes the cursor and database on both branches. It also creates dbHelper, which
	 * saveContact2DB and the refresh step rely on, so it must run before either.
	 */
	private void getContactFromDB(){
		
		String[] columns = {
				"username",
				"departname",
				"email",
				"telephone",
				"departId",
				"photourl",
				"mobile",
				"position",
				"office"
				};
		
		dbHelper = new DataBaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("contact", columns, null, null, null, null, null);
		
		if(cursor.moveToFirst())
		{
			while(!cursor.isAfterLast())
			{
				PPUserProfile contact = new PPUserProfile();
				contact.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("username")));
				contact.setGroupName(cursor.getString(cursor.getColumnIndexOrThrow("departname")));
				contact.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
				contact.setTelephone(cursor.getString(cursor.getColumnIndexOrThrow("telephone")));
				contact.setDepartmentId(cursor.getString(cursor.getColumnIndexOrThrow("departId")));
				contact.setPhotoUrl(cursor.getString(cursor.getColumnIndexOrThrow("photourl")));
				contact.setMobile(cursor.getString(cursor.getColumnIndexOrThrow("mobile")));
				contact.setPosition(cursor.getString(cursor.getColumnIndexOrThrow("position")));
				contact.setOffice(cursor.getString(cursor.getColumnIndexOrThrow("office")));
				contacts.add(contact);
				
				cursor.moveToNext();
			}
			
			if (!cursor.isClosed()) {
				cursor.close();
			}
			if (db.isOpen()) {
				db.close();
			}
			Log.v(TAG, "There are " + contacts.size() + " data in the DB");
		}
		else
		{
			if (!cursor.isClosed()) {
				cursor.close();
			}
			if (db.isOpen()) {
				db.close();
			}
		}
	}
	
	/**
	 * Inserts one contact row, opening and closing the writable database on each call. Insert
	 * exceptions are logged and swallowed, so one failing row does not stop the caller's loop.
	 */
	private void saveContact2DB(PPUserProfile contact){
		Log.v(TAG, "Save to DB...");
		ContentValues values = new ContentValues();
		values.put("username", contact.getUserName());
		values.put("departname", contact.getGroupName());
		values.put("email", contact.getEmail());
		values.put("telephone", contact.getTelephone());
		values.put("departId", contact.getDepartmentId());
		values.put("photourl", contact.getPhotoUrl());
		values.put("mobile", contact.getMobile());
		values.put("position", contact.getPosition());
		values.put("office", contact.getOffice());
		
		SQLiteDatabase db;
		synchronized (this) {
			db = dbHelper.getWritableDatabase();
			try {
				db.insert("contact", null, values);
			} catch (SQLiteConstraintException e) {
				Log.v(TAG, "Insert DB Error: " + e.toString());
			} catch (SQLiteException e) {
				Log.v(TAG, "Insert DB Error: " + e.toString());
			} finally {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
	}

	/**
	 * Must run before getContacts, which fills contacts and uses the views and adapter created
	 * here.
	 */
	private void initViews(){
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		loadingBar = (ProgressBar)findViewById(R.id.loading_contact_department_bar);
		backBtn = (Button)findViewById(R.id.contact_back_btn);
		refreshBtn = (Button)findViewById(R.id.contact_refresh_btn);
		contactListView = (ListView)findViewById(R.id.contact_department_listview);
		contactListView.setCacheColorHint(getResources().getColor(R.color.content_bg_color));

		contacts = new ArrayList<PPUserProfile>();
		adapter = new DepartmentListViewAdapter();
		departments = new ArrayList<String>();
		staffCounts = new ArrayList<Integer>();
	}
	
	class DepartmentListViewAdapter extends BaseAdapter{

		private ArrayList<String> departments;
		private ArrayList<Integer> staffCounts;
		
		/**
		 * Keeps references rather than copies, so later changes to the activity's lists appear
		 * after notifyDataSetChanged.
		 */
		public void setList(ArrayList<String> departments,ArrayList<Integer> staffCounts){
			this.departments = departments;
			this.staffCounts = staffCounts;
		}
		@Override
		public int getCount() {
			return this.departments.size();
		}

		@Override
		public Object getItem(int position) {
			return this.departments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder tag, so findViewById runs only when a row is
		 * first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.department_listitem_layout, null);
				
				viewHolder.title = (TextView)convertView.findViewById(R.id.department_title_text);
				viewHolder.count = (TextView)convertView.findViewById(R.id.department_user_count);
				
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.title.setText(departments.get(position));
			viewHolder.count.setText(String.valueOf(staffCounts.get(position)));
			
			return convertView;
		}
		
		class ViewHolder{
			private TextView title;
			private TextView count;
		}

	}
	


}
