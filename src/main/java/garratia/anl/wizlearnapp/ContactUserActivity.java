/*
 * Lists the cached contacts of one department, named by the "department" extra, and filters them
 * as the user types. onCreate reads the extra before getContacts queries the contact table for
 * that department, and then setListView attaches the adapter. The text watcher rebuilds
 * searchContacts on each edit and points the adapter at it. The item click reads the same list, so
 * a position picks the contact shown in that row and opens StaffDetailActivity with it.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import garratia.anl.Objects.PPUserProfile;
import garratia.anl.ThirdParty.SmartImageView;
import garratia.anl.Utility.DataBaseHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * a list of staff by searching department name.
 * 
 */

public class ContactUserActivity extends Activity {

	private EditText editSearch;
	
	private String departName;
	
	private Button backBtn,clearBtn;
	
	private LayoutInflater inflater;
	
	/**
	 * Starts empty and is replaced only when the query returns rows, so it is never null.
	 */
	private ArrayList<PPUserProfile> contacts = new ArrayList<PPUserProfile>();
	
	private ArrayList<PPUserProfile> searchContacts;
	
	private ContactAdapter adapter;
	
	private ListView listView;
	
	private DataBaseHelper dbHelper;
	
	/**
	 * Set on the first edit and never reset. After the text is cleared, searchContacts holds every
	 * contact in the original order, so positions still match.
	 */
	private boolean isBySearchBar = false;
	
	/**
	 * Length of the current search text, used to cut each name to the same length for the prefix
	 * test.
	 */
	private int textLength = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactuser_layout);
		
		departName = getIntent().getStringExtra("department");
		initViews();
		getContacts();
		setListView();
		
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		clearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editSearch.setText("");
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(ContactUserActivity.this, StaffDetailActivity.class);
				// The position must be looked up in the list the adapter currently holds.
				if(isBySearchBar)
					intent.putExtra("staff", searchContacts.get(position));
				else
					intent.putExtra("staff", contacts.get(position));

				startActivity(intent);
			}
		});
		
		editSearch.addTextChangedListener(textWatcher);
	}
	
	/**
	 * Rebuilds searchContacts on every edit. A contact matches when the typed text is a
	 * case-insensitive prefix of the name, or when the position contains it, case ignored.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Example: typing "jo" matches "John Smith" by prefix, and also any contact whose
			// position is "Major Accounts", since "major accounts" contains "jo".
			isBySearchBar = true;
			textLength = editSearch.getText().length();
			searchContacts.clear();
			ArrayList<PPUserProfile> contactsBackUp = contacts;
			for (int i = 0; i < contactsBackUp.size(); i++) {
				// Only names at least as long as the typed text are compared by prefix, which keeps
				// subSequence within range; the position is checked for every contact. With empty
				// text every contact matches, so clearing restores the full list.
				if ((textLength <= contactsBackUp.get(i).getUserName().length()
						&& editSearch.getText().toString().equalsIgnoreCase((String)contactsBackUp.get(i).getUserName().subSequence(0,textLength)))
						|| (contactsBackUp.get(i).getPosition() != null
						&& contactsBackUp.get(i).getPosition().toLowerCase(Locale.ENGLISH).contains(editSearch.getText().toString().toLowerCase(Locale.ENGLISH))))
					searchContacts.add(contactsBackUp.get(i));
			}
			// If setListView attached no adapter, contacts was empty, so searchContacts is empty
			// too and the list stays blank.
			adapter.setList(searchContacts);
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Creates searchContacts before any text can change, since the watcher clears it on every
	 * edit.
	 */
	private void initViews(){
		
		searchContacts = new ArrayList<PPUserProfile>();
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		backBtn = (Button)findViewById(R.id.contactuser_back_btn);
		editSearch = (EditText)findViewById(R.id.contactuser_search_edittext);
		listView = (ListView)findViewById(R.id.contactuser_listview);
		listView.setCacheColorHint(getResources().getColor(R.color.content_bg_color));
		clearBtn = (Button)findViewById(R.id.contactuser_clear_btn);

	}
	
	private void setListView(){
		adapter = new ContactAdapter();
		// When the department has no cached rows, contacts is still empty and no adapter is
		// attached.
		if((contacts != null ) && ( contacts.size() > 0)){
			adapter.setList(contacts);
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Selects only rows whose departname equals the department extra, passed as a bound argument.
	 * The cursor and database are closed whether or not any rows were found.
	 */
	private void getContacts(){
		dbHelper = new DataBaseHelper(this);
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
		Cursor cursor = db.query("contact", columns, "departname =? ", new String[]{departName}, null, null, null);
		
		if(cursor.moveToFirst())
		{
			contacts = new ArrayList<PPUserProfile>();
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
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		if (db.isOpen()) {
			db.close();
		}
	}
	
	private class ContactAdapter extends BaseAdapter{

		private ArrayList<PPUserProfile> contacts;
		
		/**
		 * Holds a reference to the given list; the watcher switches it from contacts to
		 * searchContacts.
		 */
		public void setList(ArrayList<PPUserProfile> list){
			this.contacts = list;
		}
		
		@Override
		public int getCount() {
			return this.contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return this.contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.contactuser_listitem_layout, null);
				
				viewHolder.imageView = (SmartImageView)convertView.findViewById(R.id.contactuser_profile_image);
				viewHolder.nameTextView = (TextView)convertView.findViewById(R.id.contactuser_name_text);
				viewHolder.positionTextView = (TextView)convertView.findViewById(R.id.contactuser_position_text);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Builds the photo address by prefixing a fixed host to the stored photo path, with
			// the portrait drawable as the fallback image. A null position is shown as empty text.
			viewHolder.imageView.setImageUrl("http://lms.example/" + contacts.get(position).getPhotoUrl(), R.drawable.portrait);
			viewHolder.nameTextView.setText(contacts.get(position).getUserName());
			viewHolder.positionTextView.setText((contacts.get(position).getPosition()!=null ? contacts.get(position).getPosition() : ""));
			
			return convertView;
		}
		
		class ViewHolder{
			private SmartImageView imageView;
			private TextView nameTextView,positionTextView;
		}
	}
}
