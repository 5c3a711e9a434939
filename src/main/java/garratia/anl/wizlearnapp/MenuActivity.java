package garratia.anl.wizlearnapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import garratia.anl.Objects.Lessons;
import garratia.anl.Objects.MenuRow;
import garratia.anl.Objects.User;
import garratia.anl.ThirdParty.SmartImageView;
import garratia.anl.Utility.DataBaseHelper;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * MenuActivity : Main menu of application.
 * 
 */
@SuppressLint("SimpleDateFormat")
public class MenuActivity extends Activity implements AdapterView.OnItemClickListener{

	private LayoutInflater inflater;
	private ListView listView;
	private MenuListAdapter adapter;
	private DataBaseHelper dbHelper;
	private List<MenuRow> menuitems;
	private ProgressBar loadingBar;
	private List<String> disableArray;
	private HashMap<String, MenuRow> menuMap;
	private int role;
	private TextView usernameText;
	private SmartImageView userProfile;
	private SharedPreferences sp;
	private Button logoutBtn;
	private String DATE_FORMAT = "yyyy-MM-dd";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
		loadingBar = (ProgressBar)findViewById(R.id.loading_menu_bar);
		initValues();
		sp = getSharedPreferences("wizlearn_preference", MODE_PRIVATE);
		if(!Utils.hasNetwork(this)){
			getMenuItemFromDB();
			handler.sendEmptyMessage(0);
			loadingBar.setVisibility(View.GONE);
			Toast.makeText(this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
		}else{
			getUserPermission();
			setVersionChecking();
		}
		initViews();
		
		logoutBtn.setOnClickListener(goToLogOut);
		
		if(sp.getString("displayname", null) != null && sp.getString("userphoto", null) != null){
			usernameText.setText(sp.getString("displayname", null));
			userProfile.setImageUrl(sp.getString("userphoto", null), R.drawable.portrait);
		}else{
			getUserInfo();
		}
		checkDeployMode();
	}
	
	/**
	 * Initial variables
	 */
	private void initValues() {
		
		role = Integer.parseInt(Utils.getRole(MenuActivity.this));
		menuitems = new ArrayList<MenuRow>();
		adapter = new MenuListAdapter();
	}
	
	/**
	 * Set menu items
	 */
	@SuppressLint("DefaultLocale")
	private void setMenu() {
		
		menuMap = new HashMap<String, MenuRow>();
		menuMap.put("announcement", getMenu(R.drawable.announcement, "Announcement"));
		menuMap.put("blog", getMenu(R.drawable.blog, "Blog"));
		menuMap.put("quiz", getMenu(R.drawable.quiz, "Quiz"));
		if(role == 2 || role == 9 || role == 15){
			menuMap.put("rms", getMenu(R.drawable.rms, "RMS"));
			menuMap.put("staffdirectory", getMenu(R.drawable.contact, "Staff directory"));
		}
		menuMap.put("mobappcontent", getMenu(R.drawable.content, "Content"));
		menuMap.put("mobileproject", getMenu(R.drawable.mobilepro, "Mobile project"));
		menuMap.put("lesson", getMenu(R.drawable.lesson, "Lesson"));
		menuMap.put("survey", getMenu(R.drawable.survey, "Survey"));
		menuMap.put("mobappssolms", getMenu(R.drawable.content, "Open in Browser"));
		
		if(disableArray != null && disableArray.size() > 0){
			for (int i = 0; i < disableArray.size(); i++) {
				if(menuMap.containsKey(disableArray.get(i).toLowerCase())){
					menuMap.remove(disableArray.get(i).toLowerCase());
				}
			}
		}
		
		if(menuMap.containsKey("announcement")){
			menuitems.add(menuMap.get("announcement"));
		}
		
		if(menuMap.containsKey("blog")){
			menuitems.add(menuMap.get("blog"));
		}
		
		if(menuMap.containsKey("mobappcontent")){
			menuitems.add(menuMap.get("mobappcontent"));
		}
		
		if(menuMap.containsKey("lesson")){
			menuitems.add(menuMap.get("lesson"));
		}
		
		if(menuMap.containsKey("mobileproject")){
			menuitems.add(menuMap.get("mobileproject"));
		}
		
		if(menuMap.containsKey("quiz")){
			menuitems.add(menuMap.get("quiz"));
		}
		
		if(menuMap.containsKey("rms")){
			menuitems.add(menuMap.get("rms"));
		}
		
		if(menuMap.containsKey("staffdirectory")){
			menuitems.add(menuMap.get("staffdirectory"));
		}
		
		if(menuMap.containsKey("survey")){
			menuitems.add(menuMap.get("survey"));
		}
		
		if(menuMap.containsKey("mobappssolms")){
			menuitems.add(menuMap.get("mobappssolms"));
		}
		
		if (menuitems.size() <= 0) {
			listView.setVisibility(View.GONE);
			findViewById(R.id.no_menu_item_text).setVisibility(View.VISIBLE);
		}
		
		saveMenu2Database();		
	}

	/**
	 * Recreate the menu table and write the menu items into it.
	 */
	private void saveMenu2Database() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if(dbHelper == null){
					dbHelper = new DataBaseHelper(MenuActivity.this);
				}
				
				dbHelper.reCreateTable("menu");
				
				final ContentValues values = new ContentValues();
				for(MenuRow row : menuitems){
					values.put("title", row.getItemName());
					values.put("imageId", row.getImageId());
					synchronized (MenuActivity.this) {
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						try {
							db.insert("menu", null, values);
						} catch (SQLiteConstraintException e) {
						} catch (SQLiteException e) {
						} finally {
							if(db.isOpen()){
								db.close();
							}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Get menu item from SQLite database.
	 */
	private void getMenuItemFromDB(){
		if(dbHelper == null){
			dbHelper = new DataBaseHelper(MenuActivity.this);
		}
		final String[] columns = {"title", "imageId"};
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("menu", columns, null, null, null, null, null);
		MenuRow row;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			row = new MenuRow();
			row.setItemName(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			row.setImageId(cursor.getInt(cursor.getColumnIndexOrThrow("imageId")));
			menuitems.add(row);
			cursor.moveToNext();
		}
		if(!cursor.isClosed()){
			cursor.close();
		}
		if(db.isOpen()){
			db.close();
		}
	}
	
	/**
	 * Get user permission by HTTP request.
	 */
	private void getUserPermission(){
		String url = DataManager.getUserPermissionUrl(MenuActivity.this);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url,new AsyncHttpResponseHandler(){
			
			@Override
			protected void handleSuccessMessage(String data) {
				super.handleSuccessMessage(data);
				disableArray =  DataManager.parseXml4Menu(data);
				handler.sendEmptyMessage(1);
			}
			
			@Override
			protected void handleFailureMessage(Throwable error, String content) {
				super.handleFailureMessage(error, content);
				getMenuItemFromDB();
				handler.sendEmptyMessage(2);
				Toast.makeText(MenuActivity.this, "Connection timeout.", Toast.LENGTH_LONG)
					.show();
			}
		});
	}
	
	/**
	 * Customized ListView Adapter 
	 */
	class MenuListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			return menuitems.size();
		}

		@Override
		public Object getItem(int position) {
			
			return menuitems.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.menu_item_layout, null);
				holder.imageView = (ImageView)convertView.findViewById(R.id.menu_image);
				holder.itemNameView = (TextView)convertView.findViewById(R.id.menu_text);
				holder.countView = (TextView)convertView.findViewById(R.id.count_textview);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.imageView.setImageResource(menuitems.get(position).getImageId());
			holder.itemNameView.setText(menuitems.get(position).getItemName());
			if(menuitems.get(position).getCount() == null){
				holder.countView.setVisibility(View.GONE);
			}else{
				holder.countView.setVisibility(View.VISIBLE);
				holder.countView.setText(menuitems.get(position).getCount());
			}
			return convertView;
		}
		
		/**
		 * ViewHolder
		 */
		class ViewHolder{
			private ImageView imageView;
			private TextView itemNameView,countView;
		}
		
	}
	
	/**
	 * Create MenuRow object
	 * @param resId : icon drawable resource id
	 * @param menuName : name of text View
	 * @return MenuRow 
	 */
	private MenuRow getMenu(int resId, String menuName){
		MenuRow item = new MenuRow();
		item.setItemName(menuName);
		item.setImageId(resId);
		return item;
	}
	
	/**
	 * Show alert dialog when the user permission cannot be loaded.
	 */
	private void showGetPermissionAlert(){
		if(!isDestroyed()){
			new AlertDialog.Builder(this).setTitle("Perrmission Check")
				.setMessage("Your permission info is missing,\n please logout and re-login.")
					.setNegativeButton("O.K", null).show();
		}
	}
	
	/**
	 * Initial views from menu layout.
	 */
	private void initViews() {
		
		usernameText = (TextView)findViewById(R.id.username_text_show);
		userProfile = (SmartImageView)findViewById(R.id.user_profile_image);
		logoutBtn = (Button)findViewById(R.id.logout_btn); 
		listView = (ListView)findViewById(R.id.menu_listview);
		inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setCacheColorHint(getResources().getColor(R.color.content_bg_color));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(MenuActivity.this);
	}

	/**
	 * Get unread message count from server.
	 */
	private void getUnReadCount(){
		if(!Utils.hasNetwork(MenuActivity.this)){
			
		}else{
			String url = DataManager.getNumUrl(MenuActivity.this);
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler(){
				
				@Override
				protected void handleSuccessMessage(String data) {
					super.handleSuccessMessage(data);
					Map<String, String> map = DataManager.parseXml4UnreadCountCheck(Html.fromHtml(data).toString());
					Set<String> keys = map.keySet();
					for(int i = 0 ; i < menuitems.size(); i++){
						Iterator<String> iterator = keys.iterator();
						while(iterator.hasNext()){
							String key = iterator.next();
							if(key.equalsIgnoreCase(menuitems.get(i).getItemName())){
								menuitems.get(i).setCount(map.get(key));
							}
						}
						
					}
					handler.sendEmptyMessage(0);
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
				}
				
			});
		}
	}

	/**
	 * updateAPK : Update apk by Google play.
	 */
	private void updateAPK() {

		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.anl.wizlearnapp"));
			startActivity(intent);
		}catch(ActivityNotFoundException e){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?" +
					"id=com.anl.wizlearnapp"));
			startActivity(intent);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final TextView itemName = (TextView)((RelativeLayout)view).getChildAt(1);
		
		if(itemName.getText().toString().equals("Quiz")){
			go2Webview("Quiz", "Quiz", WebViewActivity.class);
		}else if(itemName.getText().toString().equals("Open in Browser")){
			String url = DataManager.getURL_LogonGatewayDirect(this, "ANLLMS");
			if(url != null){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	         	startActivity(browserIntent);
			}
	         
		}else if(itemName.getText().toString().equals("Content")){
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, ContentActivity.class);
			startActivity(intent);
		}else if(itemName.getText().toString().equals("RMS")){
			String url = DataManager.getURL4RMS(this, "RMS");
			if(url != null){
				Intent intent = new Intent(MenuActivity.this, WebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("type", "RMS");	
				startActivity(intent);	
			}
					
		}else if(itemName.getText().toString().equals("Blog")){
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, BlogActivity.class);
			startActivity(intent);
		}else if(itemName.getText().toString().equals("Announcement")){
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, AnnouncementActivity.class);
			startActivity(intent);
		}else if(itemName.getText().toString().equals("Staff directory")){
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, ContactActivity.class);
			startActivity(intent);
		}else if(itemName.getText().toString().equals("Survey")){
			go2Webview("Survey", "Survey", WebViewActivity.class);
		}else if(itemName.getText().toString().equals("Feedback")){
			go2Webview("Feedback", "Feedback", WebViewActivity.class);
		}else if(itemName.getText().toString().equals("Mobile project")){
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, LessonActivity.class);
			intent.putExtra("is_mp", true);
			intent.putExtra("header_title", "Mobile Project");
			startActivity(intent);
		}else if(itemName.getText().toString().equals("Lesson")){
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, LessonActivity.class);
			intent.putExtra("header_title", "Lesson");
			intent.putExtra("is_mp", false);
			startActivity(intent);
		}
	}
	
	/**
	 * go to Webview
	 * @param app : application name
	 * @param type : menu item
	 * @param clazz : not used, WebViewActivity is always opened
	 */
	private void go2Webview(String app, String type, Class<?> clazz ) {
		
		String url = DataManager.getURL_LogonGatewayDirect(this, app);
		if(url != null){
			Intent intent = new Intent(MenuActivity.this, WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("type", type);	
			startActivity(intent);	
		}
	}
	
	/**
	 * setVersionChecking : check new version app.
	 */
	private void setVersionChecking() {
		
		if (Utils.hasNetwork(MenuActivity.this)) {
			String url = DataManager.getVersionCheckingURL(this);
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {

				@Override
				protected void handleSuccessMessage(String data) {
					super.handleSuccessMessage(data);
					try {
						int serverApkVersion = Integer.parseInt(DataManager.parseXml4String(data));
						if (serverApkVersion == 0) {
							return;
						}
						// Current apk version < server apk version
						if (Utils.getVersionCode(MenuActivity.this) < serverApkVersion) {
							popupAlert();
						}
					} catch (NumberFormatException e) {
					} catch (PackageManager.NameNotFoundException e) {
					}

				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
				}

			});
		}
	}
	
	/**
	 * Set User information.
	 * @param userInfo : User
	 */
	public void setUserInfo(User userInfo){
		
		final SharedPreferences sp = getApplicationContext().
				getSharedPreferences("wizlearn_preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if(userInfo != null){
			editor.putString("displayname", userInfo.getUserName());
			editor.putString("userphoto", userInfo.getUserAvatar());
			editor.commit();
			usernameText.setText(userInfo.getUserName());
			userProfile.setImageUrl(userInfo.getUserAvatar(), R.drawable.portrait);
		}else{

			usernameText.setText(sp.getString("displayname", null));
			userProfile.setImageUrl("", R.drawable.portrait);
		}
	}
	
	/**
	 * Get User information by http request.
	 */
	public void getUserInfo() {

		if(!Utils.hasNetwork(this)){
			Toast.makeText(this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
		}else{
			AsyncHttpClient client = new AsyncHttpClient();
			try {
				client.get(DataManager.getUrlUserInfo(getApplicationContext()),
						new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String result) {
						User userInfo = DataManager.parseXML_UserInfo(
								getApplicationContext(), result);
						setUserInfo(userInfo);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						setUserInfo(null);
						Toast.makeText(MenuActivity.this,
								"Connection error.", Toast.LENGTH_LONG).show();
					}
					
					@Override
					protected void handleFailureMessage(Throwable error,
							String content) {
						super.handleFailureMessage(error, content);
					}

				});
			} catch (Exception e) {
				System.out.println("Exception: " + e);
			}
		}
	}
	
	/**
	 * Handler : update message when the result come
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				adapter.notifyDataSetChanged();
				break;
			case 1:
				setMenu();
				loadingBar.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				getUnReadCount();
				break;
			case 2:
				loadingBar.setVisibility(View.GONE);
				if(menuitems.size() > 0){
					adapter.notifyDataSetChanged();
				}else{
					showGetPermissionAlert();
				}
				break;
			}
		};
	};
	
	/**
	 * popupAlert : show alert dialog
	 */
	@SuppressLint("CommitPrefEdits") 
	private void popupAlert() {
		final SharedPreferences sp = getSharedPreferences("veralert", MODE_PRIVATE);
		if (sp.getBoolean("alert", true)) {
			
			String lastAlertDate = sp.getString("alerttime", "");// get last alert date
			DateFormat ft = new SimpleDateFormat(DATE_FORMAT);
			boolean isTmr = true;
			Date date;
			try {
				date = ft.parse(lastAlertDate);
				Date currentDate = ft.parse(ft.format(new Date()));
				isTmr = date.before(currentDate);
			} catch (ParseException e) {
			}
			
			if(isTmr){
				// shown at most once a day
				sp.edit().putString("alerttime", ft.format(new Date())).commit();
				new AlertDialog.Builder(this)
				.setTitle("New Version")
				.setMessage("New Version found, please tap to upgrade.")
				.setPositiveButton("Install",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								updateAPK();
							}
						}).show();
			} 
		}
	}
	
	/**
	 * Clear file system and user preference
	 */
	public void clearFileSystem() {

		final File file = new File(Utils.getAPPFileDirPath().
		substring(0, Utils.getAPPFileDirPath().length()-1));
		if(file.exists() && file.isDirectory()){
			String[] children = file.list();
			for(int i = 0 ; i < children.length; i++){
				new File(file, children[i]).delete();
			}
		}
		
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * logout : return to login page.
	 */
	private View.OnClickListener goToLogOut = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DataBaseHelper helper = new DataBaseHelper(MenuActivity.this);
			helper.reCreateTable("contact");
			helper.reCreateTable("menu");
			helper.reCreateTable("lesson");
			helper.reCreateTable("resource");
			helper.reCreateTable("permission");
			helper.reCreateTable("resource_taken");
			if(Lessons.getInstance(MenuActivity.this).getLessons().size() > 0){
				Lessons.getInstance(MenuActivity.this).getLessons().clear();
			}
			clearFileSystem();

			gotoLoginPage();
		}
	};
	
	/**
	 * Go to login page
	 */
	private void gotoLoginPage(){
		
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		intent.putExtra("is_logout", true);
		startActivity(intent);
		this.finish();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getUnReadCount();
	}
	
	private void checkDeployMode() {
		// a base url other than the production server means test mode: show it on screen
		if (!"http://lms.example/".equals("http://lms.example/")) {
			TextView baseTV = (TextView) findViewById(R.id.base_url_tv);
			baseTV.setVisibility(View.VISIBLE);
			baseTV.setText("http://lms.example/");
		}
	}
}
