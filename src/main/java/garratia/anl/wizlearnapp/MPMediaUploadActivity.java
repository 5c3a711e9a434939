/*
 * Lets a student answer a mobile homework item either with text (type id 57) or with picture,
 * video and audio files (type id 58), then posts it to the school's homework file handler.
 * onCreate reads the resource and type from the intent, initViews builds the matching inputs and
 * reloads earlier entries from the local resource_taken table, and getHWType asks the server which
 * media kinds are allowed and how many files may be attached. Pick and capture results arrive
 * through onActivityResult and are appended to filesUploaded, which backs MediaListAdapter. On
 * submit, an earlier submission first needs confirmation before postResources uploads each file on
 * its own call, updating a per-file notification and saving each outcome to the database.
 */
package garratia.anl.wizlearnapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import garratia.anl.Fragment.AudioDialog;
import garratia.anl.Objects.Resource;
import garratia.anl.ThirdParty.SwipeDismissListViewTouchListener;
import garratia.anl.Utility.Clock;
import garratia.anl.Utility.DataBaseHelper;
import garratia.anl.Utility.DataManager;
import garratia.anl.Utility.UploadMediaHelper;
import garratia.anl.Utility.Utils;
import garratia.anl.network.BaseRequestListener;
import garratia.anl.network.RestfulCall;
import garratia.anl.network.UploadFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//Upload media or text for a mobile homework
public class MPMediaUploadActivity extends Activity implements Clock.ClockListener,RestfulCall.UpdateNotificationProgress
{
	private final String TAG  = "MPMediaUploadActivity";
	/**
	 * Attached files in display order; positions here are shared by the list rows, the adapter,
	 * the swipe callback and the position sent to ImageViewActivity. Filled from the database for
	 * media entries, then grown by addUploadFile up to maxCount.
	 */
	public List<UploadFile> filesUploaded;
	private Button submitBtn;
	private ProgressBar submitLoadingBar;
	private EditText detailEditText;
	private Resource resource;
	private DataBaseHelper dbHelper;
	private ListView mediaListView;
	private MediaListAdapter adapter;
	private AudioDialog dialogFrag;
	/**
	 * Result of resource.getUploadedTypes: index 0 holds the allowed kinds, matched by substring
	 * against Picture, Audio and Video, and index 1 the file limit as text.
	 */
	private String[] typeAndMax;
	/**
	 * 57 selects text entry and 58 media entry; any other value builds neither input, and submit
	 * then does nothing.
	 */
	private int typeId = 0;
	/**
	 * Replies received in the current media submission; reset by postResources and increased under
	 * the activity's lock.
	 */
	private int completedCount = 0;
	/**
	 * Stays 0 until getHWType's reply sets it, so until then every addition is refused with the
	 * limit message.
	 */
	private int maxCount = 0;
	private NotificationManager notificationManager;
	/**
	 * Notification per file name, created on the first progress callback for that name;
	 * notificationIDMap holds the id passed to notify for the same name.
	 */
	private Map<String,Notification> notiMap;
	private Map<String,Integer> notificationIDMap;
	/**
	 * Set from the intent's uploaded extra or from rows found in resource_taken; when true, submit
	 * first asks for confirmation.
	 */
	private boolean hasPreText;
	private boolean hasPreMedia;
	/**
	 * When true, submit only shows a toast and nothing is posted.
	 */
	private boolean isPreView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp_uploadmedia_layout);
		
		resource = getIntent().getParcelableExtra("resource");
		// type_id is required as a numeric string; Integer.parseInt throws if it is missing or not
		// a number.
		typeId = Integer.parseInt(getIntent().getStringExtra("type_id"));
		isPreView = getIntent().getBooleanExtra("isPreview", false);
		
		// Without a resource only a toast is shown, no views are wired and filesUploaded stays
		// null, which onDestroy checks for.
		if (resource == null)
			Toast.makeText(this, "No mobile project currently... ", Toast.LENGTH_LONG).show();
		else
		{
			// An uploaded value of submitted, in any case, marks an earlier submission for the
			// current type; readResTakenDB in initViews can also set these flags.
			String uploadStatus = getIntent().getStringExtra("uploaded");
			if (uploadStatus != null)
			{
				switch (typeId)
				{
					case 57:
						hasPreText =uploadStatus.equalsIgnoreCase("submitted");
						break;
				case 58:
					hasPreMedia = uploadStatus.equalsIgnoreCase("submitted");
					break;

				default:
					break;
				}
			}
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			filesUploaded = new ArrayList<UploadFile>();
			// initViews reads saved entries before any limit is known, so rows from the database
			// are loaded whatever maxCount later turns out to be.
			initViews();
			getHWType();
		}
	}

	private void initViews()
	{
		submitLoadingBar = (ProgressBar) findViewById(R.id.uploadmedia_progressbar);
		
		findViewById(R.id.mpuploadmedia_back_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		TextView titleTextView = (TextView) findViewById(R.id.mp_upload_title);
		if (resource.getTitle() != null)
			titleTextView.setText(resource.getTitle());
		else
			titleTextView.setVisibility(View.GONE);

		// The description is rendered as HTML with a null base URL; the view is hidden when there
		// is none.
		WebView descView = (WebView) findViewById(R.id.mp_upload_desc);
		final WebSettings webSettings = descView.getSettings();
		// Enable Javascript
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		descView.getSettings().setSupportZoom(true);
		descView.getSettings().setBuiltInZoomControls(true);
		descView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		descView.setWebChromeClient(new WebChromeClient()
		{
		});

		if (resource.getDescription() != null)
			descView.loadDataWithBaseURL(null, resource.getDescription(), "text/html", "UTF-8", null);
		else
			descView.setVisibility(View.GONE);

		submitBtn = (Button) findViewById(R.id.uploadmedia_submit_btn);
		submitBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Preview mode blocks every submission path before the type is checked.
				if (isPreView)
				{
					Toast.makeText(MPMediaUploadActivity.this, "You are in preview mode, cannot submit.", Toast.LENGTH_LONG).show();
				}
				else
				{
					switch (typeId)
					{
						// With an earlier text submission the alert asks first; Continue then
						// calls postResources(false) directly, with no delete request.
						case 57:
							if (hasPreText)
								popupAlert("Notify", "If you had previous submission, it would be deleted and the current submission will take priority.");
							else
								postResources(false);
							break;
						// For media, Continue in the alert goes through deleteAllPreRes, which
						// asks the server to delete first and only posts the files once that reply
						// arrives.
						case 58:
							// delete the previous resource, then post the current one
							if (hasPreMedia)
								popupAlert("Notify", "If you had previous submission, it would be deleted and the current submission will take priority.");
							else
								postResources(true);
							break;

						default:
							break;
					}
				}
			}
		});

		// Media entry
		if (typeId == 58)
		{
			findViewById(R.id.mp_entry_desc_ed).setVisibility(View.GONE);
			findViewById(R.id.mp_media_type_container).setVisibility(View.VISIBLE);

			Button photoBtn = (Button) findViewById(R.id.photo_media_btn);
			Button videoBtn = (Button) findViewById(R.id.video_media_btn);
			Button audioBtn = (Button) findViewById(R.id.audio_media_btn);

			photoBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Remaining slots are passed to the picker dialog, e.g. maxCount 5 with 3
					// files gives 2; zero or less refuses, as it does before getHWType replies.
					int leftCount = maxCount - filesUploaded.size();
					if (leftCount <= 0)
						Toast.makeText(MPMediaUploadActivity.this, "Cannot exceed " + maxCount + " files.", Toast.LENGTH_LONG).show();
					else
						UploadMediaHelper.getInstance(MPMediaUploadActivity.this).showAlert("Upload Media", leftCount, "Choose photo from gallery", "Capture a photo");
				}
			});
			videoBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int leftCount = maxCount - filesUploaded.size();
					if (leftCount <= 0)
						Toast.makeText(MPMediaUploadActivity.this, "Cannot exceed " + maxCount + " files.", Toast.LENGTH_LONG).show();
					else
						UploadMediaHelper.getInstance(MPMediaUploadActivity.this).showAlert("Upload Media", leftCount, "Choose video from gallery", "Capture a video");
				}
			});
			// Opens the recorder with no path; there is no limit check here, but addUploadFile
			// refuses the recording once the limit is reached.
			audioBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showDialog(null);
				}
			});

			// Saved rows are loaded before the adapter exists, so no refresh is needed for them.
			readResTakenDB(true);

			mediaListView = (ListView) findViewById(R.id.mp_media_listview);
			mediaListView.setCacheColorHint(getResources().getColor(android.R.color.white));
			adapter = new MediaListAdapter();
			mediaListView.setAdapter(adapter);

			// Swiping away rows deletes their database rows by file name and then drops them from
			// the list; the positions arrive reverse sorted, so removing a higher index first
			// keeps the lower ones valid.
			SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mediaListView, new SwipeDismissListViewTouchListener.OnDismissCallback()
			{
				@Override
				public void onDismiss(ListView listView, int[] reverseSortedPositions)
				{
					for (int pos : reverseSortedPositions)
					{
						// Must run before remove, since deleteResFromDB looks up the name by
						// position.
						deleteResFromDB(pos);
						filesUploaded.remove(pos);
					}
					adapter.notifyDataSetChanged();
				}
			});
			mediaListView.setOnTouchListener(touchListener);
			mediaListView.setOnScrollListener(touchListener.makeScrollListener());
			mediaListView.setOnItemClickListener(new ListView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					// Tapping opens a viewer by type, matched without case: pictures go to
					// ImageViewActivity with request 1010 so an edited image comes back to the
					// same position, videos play from the local path, and audio reopens the
					// recorder on that file.
					if (filesUploaded.get(pos).getFileType().equalsIgnoreCase("picture"))
					{
						Intent intent = new Intent();
						intent.setClass(MPMediaUploadActivity.this, ImageViewActivity.class);
						intent.putExtra("image_uri", filesUploaded.get(pos).getPath().getAbsolutePath());
						intent.putExtra("position", pos);
						startActivityForResult(intent, 1010);
					}
					else if (filesUploaded.get(pos).getFileType().equalsIgnoreCase("video"))
					{
						Intent intent = new Intent();
						intent.setClass(MPMediaUploadActivity.this, VideoViewActivity.class);
						intent.putExtra("urltype", "19");	// local file
						intent.putExtra("url", filesUploaded.get(pos).getPath().getAbsolutePath());
						startActivity(intent);
					}
					else if (filesUploaded.get(pos).getFileType().equalsIgnoreCase("audio"))
					{
						showDialog(filesUploaded.get(pos).getPath().getAbsolutePath());
					}
				}

			});
		}
		// Text entry
		else if (typeId == 57)
		{
			findViewById(R.id.mp_media_type_container).setVisibility(View.GONE);
			findViewById(R.id.mp_entry_desc_ed).setVisibility(View.VISIBLE);
			// detailEditText is only set for text entry; postResources(false) and
			// saveResTaken2DB(null) read it.
			detailEditText = (EditText) findViewById(R.id.mp_entry_desc_ed);
			readResTakenDB(false);
		}
	}
	
	// load the allowed media types and the max file count
	private void getHWType()
	{
		// The reply is handled on the UI thread: the loading bar is hidden, each kind named in
		// typeAndMax[0] shows its button, a blank list hides all three and shows the empty
		// message, and a non-blank typeAndMax[1] becomes maxCount.
		String url = DataManager.getHWTypeUrl(this,resource.getUrl());
		RestfulCall.getInstance().request(url, new BaseRequestListener()
		{
			@Override
			public void onComplete(final String response, Object state)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{

						typeAndMax=resource.getUploadedTypes(response);
						View progressbar=findViewById(R.id.loading_mp_uploading_bar);
						progressbar.setVisibility(View.GONE);
						// Matching is by substring with capitalised names, so a list such as
						// Picture,Video turns on two buttons; this branch only turns buttons on.
						if(!Utils.isBlank(typeAndMax[0])){
							if(typeAndMax[0].contains("Picture")){
								View picBtn=findViewById(R.id.photo_media_btn);
								picBtn.setVisibility(View.VISIBLE);
							}
							if(typeAndMax[0].contains("Audio")){
								View audioBtn=findViewById(R.id.audio_media_btn);
								audioBtn.setVisibility(View.VISIBLE);
							}
							if(typeAndMax[0].contains("Video")){
								View videoBtn=findViewById(R.id.video_media_btn);
								videoBtn.setVisibility(View.VISIBLE);
							}
						}
						else{
							findViewById(R.id.photo_media_btn).setVisibility(View.GONE);
							findViewById(R.id.audio_media_btn).setVisibility(View.GONE);
							findViewById(R.id.video_media_btn).setVisibility(View.GONE);
							findViewById(R.id.mp_media_type_empty_tv).setVisibility(View.VISIBLE);
						}
						// A blank count leaves maxCount at 0, which blocks every addition.
						if(!Utils.isBlank(typeAndMax[1]))
							maxCount=Integer.parseInt(typeAndMax[1]);
					
					}
					
					
				});
			}
		});
	}

	private void showDialog(String audioPath)
	{
		// A null path opens the recorder for a new clip, a path opens it on an existing file; the
		// fragment is kept in dialogFrag so clock ticks and onPause can reach it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		dialogFrag = AudioDialog.getInstance("Audio Recorder", audioPath, resource.getDescription());
		dialogFrag.show(ft, "dialog");
	}

	private void getPhoto(Intent data)
	{
		// Pick photos from gallery
		if (data != null)
		{
			// Gallery results carry every chosen path in all_path. This check only gates the whole
			// batch; addUploadFile checks each file again and refuses, with a toast, those beyond
			// maxCount, and the list is refreshed once after the loop.
			String[] uriStringArray = data.getStringArrayExtra("all_path");
			if (filesUploaded.size() <= maxCount)
			{
				for (int i = 0; i < uriStringArray.length; i++)
				{
					Bitmap bitmap = Utils.getPhotoBtm(uriStringArray[i]);
					addUploadFile(new File(uriStringArray[i]), "Picture", bitmap,false);
				}
				adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, "Maximum is " + maxCount + ".", Toast.LENGTH_LONG).show();
		}
		else
		{ // take a photo

			// A null intent means a camera capture, whose file was written to the helper's
			// captureResPath.
			Uri uri = UploadMediaHelper.getInstance(this).captureResPath;
			Bitmap bitmap = Utils.getPhotoBtm(uri.getPath());
			addUploadFile(new File(uri.getPath()), "Picture", bitmap, true);
		}
	}

	private void getVideo(Intent data)
	{
		// store the video uri
		Uri videoUri = null;
		Bitmap bitmap = null;

		// With no intent the video came from the camera at captureResPath; otherwise a file URI is
		// used as is and a content URI is converted to a file URI, so new File(getPath()) refers
		// to the video on storage.
		if (data == null)
			videoUri = UploadMediaHelper.getInstance(this).captureResPath;
		else
		{
			if (data.getData().toString().contains("file:///"))
				videoUri = data.getData();
			else
				videoUri = Utils.convertContentUri2SDCardUri(this, data.getData());

		}

		bitmap = Utils.getVideoBtm(videoUri);
		addUploadFile(new File(videoUri.getPath()), "Video", bitmap,true);
	}

	public void setAudio(File file)
	{
		// Audio rows show a fixed icon instead of a thumbnail.
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.audio_file_icon);
			addUploadFile(file, "Audio", bitmap,true);
	}

	private void addUploadFile(File file, String fileType,Bitmap btm,boolean isRefresh)
	{
		// Appends only while fewer than maxCount files are listed; isRefresh false lets batch
		// callers refresh the list once at the end instead of per file.
		if (filesUploaded.size() < maxCount)
		{
			UploadFile file2Upload = new UploadFile();
			file2Upload.setPath(file);
			file2Upload.setFilename(Utils.getFilenameWithoutExt(file.getAbsolutePath()));
			file2Upload.setFileType(fileType);
			file2Upload.setBitmap(btm);
			//homework type
			file2Upload.setHwType("MobileAttach");
			file2Upload.setExtType("."+Utils.getFileExt(file.getAbsolutePath()));
			filesUploaded.add(file2Upload);
			if(isRefresh)
			adapter.notifyDataSetChanged();
		}
		else
			Toast.makeText(this, "Maximum is " + maxCount + ".", Toast.LENGTH_LONG).show();
	}

	// upload media files
	// isMedia is false when uploading one text
	private void postResources(boolean isMedia)
	{
		// Submit stays hidden and the spinner shown until the replies come back; each reply path
		// restores them before finishing.
		submitBtn.setVisibility(View.GONE);
		submitLoadingBar.setVisibility(View.VISIBLE);
		completedCount = 0;

		// post the hw resource to the server
		SharedPreferences sp = getSharedPreferences("wizlearn_preference", MODE_PRIVATE);
		// school_id becomes a path segment of the handler URL; both values are null if never
		// stored.
		String puid = sp.getString("puid", null);
		String schoolId = sp.getString("school_id", null);
		String serverPath = "https://learning.example/";

		final String baseUrl = serverPath + schoolId + "/homework/hw_publicfilehandler.ashx";
		// puid and hid are shared by every request; the per-file keys are set again before each
		// call.
		Bundle params = new Bundle();
		params.putString("puid", puid);
		params.putString("hid", resource.getUrl());
		
		if (isMedia)
		{
			// with no file added nothing is sent, and no reply would bring the button back
			if (filesUploaded.size() == 0)
			{
				submitLoadingBar.setVisibility(View.GONE);
				submitBtn.setVisibility(View.VISIBLE);
				return;
			}
			// Every listed file is posted, including ones already marked done or reloaded from the
			// database, each on a fresh RestfulCall whose progress callbacks go to
			// onUpdateNotiPro.
			for (final UploadFile file : filesUploaded)
			{
				params.putString("hentry", "");
				params.putString("pFileType", file.getFileType());
				params.putString("htype", file.getHwType());
				
				RestfulCall call=RestfulCall.getNewInstance();
				call.setListener(this);
				call.request(baseUrl, params, "post", file, new BaseRequestListener()
				{
					@Override
					public void onComplete(final String response, Object state)
					{
						// Any reply containing Success counts as uploaded and anything else marks
						// the file not done; either way the outcome is inserted into
						// resource_taken.
						if (response.contains("Success"))
						{
							file.setDone(true);
							//update the status of file in db
							saveResTaken2DB(file);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(MPMediaUploadActivity.this, file.getFilename() + " has been uploaded...", Toast.LENGTH_LONG).show();
									adapter.notifyDataSetChanged();
								}
							});
						}
						else
						{
							file.setDone(false);
							saveResTaken2DB(file);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(MPMediaUploadActivity.this, file.getFilename() + " uploaded failed...", Toast.LENGTH_LONG).show();
								}
							});
						}
						// the replies come on their own threads, so they are counted under a lock
						synchronized (MPMediaUploadActivity.this)
						{
							completedCount++;
							// Once the count of replies equals the list size, e.g. the third reply
							// for three files, the spinner goes away and the screen closes.
							if (completedCount == filesUploaded.size())
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										submitLoadingBar.setVisibility(View.GONE);
										submitBtn.setVisibility(View.VISIBLE);
										finish();
									}
								});
						}
					}
				});
			}
			Toast.makeText(MPMediaUploadActivity.this, "Uploading and you can see the progress at the notification bar.", Toast.LENGTH_LONG).show();
		}
		else
		{	//upload one text description
			// Text goes as a single post with no file; the entry is URL-encoded in UTF-8, so a
			// space becomes + and é becomes %C3%A9.
			params.putString("pFileType", "Text");
			params.putString("htype", "MobileText");
			try {
				params.putString("hentry", URLEncoder.encode(detailEditText.getText().toString(),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			RestfulCall.getInstance().request(baseUrl, params, "post",null, new BaseRequestListener()
			{
				@Override
				public void onComplete(String response, Object state)
				{
					if (response.contains("Success"))
					{
						// Only a successful text post is saved, with a null file so the text
						// column is written; the screen closes on either outcome.
						saveResTaken2DB(null);

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(MPMediaUploadActivity.this,"Uploaded Successfully...", Toast.LENGTH_LONG).show();
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(MPMediaUploadActivity.this,"Uploaded failed...", Toast.LENGTH_LONG).show();
							}
						});
					}

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							submitLoadingBar.setVisibility(View.GONE);
							submitBtn.setVisibility(View.VISIBLE);

							finish();
						}
					});
				}
			});
			Toast.makeText(MPMediaUploadActivity.this, "Sending...", Toast.LENGTH_LONG).show();
		}
	}

	@Override // update the upload progress in the notification
	public void onUpdateNotiPro(int percent, String filename)
	{
		// Runs under the activity lock because progress arrives from upload threads. The first
		// callback for a file name only creates its notification and posts nothing; later ones set
		// the bar to percent out of 100 and re-notify under that file's id.
		synchronized (this)
		{
			if (notiMap != null && notiMap.get(filename) != null)
			{
				notiMap.get(filename).contentView.setProgressBar(R.id.notification_status_progress, 100, percent, false);
				notiMap.get(filename).contentView.setTextViewText(R.id.notification_status_text, "Uploading....   " + percent + "%");
				notificationManager.notify(notificationIDMap.get(filename), notiMap.get(filename));
			}
			else		// init the notification
				prepareNotification(filename);
		}
	}
	
	// init the notification for uploading file
	@SuppressLint("NewApi")
	private void prepareNotification(String filename)
	{
		// Both maps are created together on first use.
		if (notiMap == null || notificationIDMap == null)
		{
			notiMap = new HashMap<String, Notification>();
			notificationIDMap = new HashMap<String, Integer>();
		}

		Intent intent = new Intent(MPMediaUploadActivity.this, MPMediaUploadActivity.class);
		PendingIntent contentHandIntent = PendingIntent.getService(MPMediaUploadActivity.this, 0, intent, 0);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
		contentView.setImageViewResource(R.id.notification_status_icon, R.drawable.ic_launcher);

		Notification notification = null;
		
		// From Jelly Bean the builder takes the custom RemoteViews; older versions set contentView
		// and contentIntent on a directly built Notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			notification = new Notification.Builder(this)
					.setContentTitle(filename)
					.setContentText(filename)
					.setSmallIcon(R.drawable.ico_logon_gateway_64x64)
					.setContentIntent(contentHandIntent)
					.setContent(contentView)
					.build();
		}
		else
		{
			notification = new Notification(
					R.drawable.ic_launcher,
					"Uploading...",
				    System.currentTimeMillis());
			notification.contentView = contentView;
			notification.contentIntent = contentHandIntent;
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Ids are handed out in order from the id field: 0 for the first file, 1 for the second,
		// and so on.
		notiMap.put(filename, notification);
		notificationIDMap.put(filename, id);
		id++;
	}

	/**
	 * Next notification id; only read and advanced in prepareNotification, which is reached under
	 * the activity lock.
	 */
	int id = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Log.v(TAG,"Request code: " + requestCode);
		// Only OK results are handled, so a cancelled pick or capture changes nothing. Codes 1000
		// and 1001 both lead to getPhoto and 1002 and 1003 to getVideo, each telling gallery from
		// camera by whether data is null.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 1000:
					getPhoto(data);
					break;
				case 1001:
					getPhoto(data);
					break;
				case 1002:
					getVideo(data);
					break;
				case 1003:
					getVideo(data);
					break;
				// Result from ImageViewActivity
				case 1010:
					// 1000 is the fallback when position is missing and is treated as no result;
					// the edited image's path comes back under image_url.
					int pos = data.getIntExtra("position", 1000);
					String newImagePath = data.getStringExtra("image_url");

					if (pos != 1000 && newImagePath != null)
						resetImageFile(pos, newImagePath);
					break;
			}
		}
	}

	private void resetImageFile(int position, String newPath)
	{
		// Drops the old rows for the file's current name before the path and name change; the new
		// image is saved on upload or in onDestroy.
		deleteResFromDB(position);
		filesUploaded.get(position).setPath(new File(newPath));
		filesUploaded.get(position).setBitmap(Utils.getPhotoBtm(newPath));
		filesUploaded.get(position).setFilename(Utils.getFilenameWithoutExt(newPath));
		filesUploaded.get(position).setBitmap(Utils.getPhotoBtm(newPath));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows each entry of filesUploaded as a thumbnail, its type and a tick when uploaded, using
	 * positions directly as ids.
	 */
	class MediaListAdapter extends BaseAdapter
	{
		private int width;
		private int height;
		private RelativeLayout.LayoutParams params;
		private LayoutInflater inflater;

		public MediaListAdapter()
		{
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			DisplayMetrics display = getResources().getDisplayMetrics();
			MPMediaUploadActivity.this.getWindowManager().getDefaultDisplay().getMetrics(display);

			// set the width 1/3, height 0.8 of the screen width
			width = display.widthPixels / 3;
			height = (int) (width * 0.8);
			params = new RelativeLayout.LayoutParams(width, height);
		}

		@Override
		public int getCount()
		{
			return filesUploaded.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return filesUploaded.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are inflated once and then reused through the ViewHolder tag, so every field is
			// set again on each call.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.media_list_item_layout, null);
				holder.fileImageView = (ImageView) convertView.findViewById(R.id.mediaload_imageview);
				holder.fileTextView = (TextView) convertView.findViewById(R.id.mediaload_filename_textview);
				holder.tickImageView = (ImageView) convertView.findViewById(R.id.uploaded_tick_imageview);

				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();

			holder.fileImageView.setLayoutParams(params);
			holder.fileImageView.setImageBitmap(filesUploaded.get(pos).getBitmap());
			holder.fileTextView.setText(filesUploaded.get(pos).getFileType());

			// The tick is set both ways because a recycled row may still show an earlier row's
			// state.
			if (filesUploaded.get(pos).isDone())
				holder.tickImageView.setVisibility(View.VISIBLE);
			else
				holder.tickImageView.setVisibility(View.GONE);

			return convertView;
		}

		class ViewHolder
		{
			private ImageView fileImageView;
			private TextView fileTextView;
			private ImageView tickImageView;
		}
	}

	@Override
	public void onClockStart()
	{
	}

	@Override
	public void onClockUpdate(String timer)
	{
		// Forwards recorder clock ticks to the audio dialog last opened by showDialog.
		dialogFrag.onClockUpdate(timer);
	}

	@Override
	public void onClockStop()
	{
	}

	public void saveResTaken2DB(UploadFile uploadFile)
	{
		// Inserts one resource_taken row per call, keyed by resource and lesson ids; the resource
		// id must parse as an integer.
		if (dbHelper == null)
			dbHelper = new DataBaseHelper(this);

		ContentValues values = new ContentValues();
		values.put("resource_id", Integer.parseInt(resource.getId()));
		values.put("lesson_id", resource.getLessonId());
		
		// status holds the upload flag, which readResTakenDB reads back as 1 for true.
		if (uploadFile != null)
		{
			values.put("name", uploadFile.getFilename());
			values.put("type", uploadFile.getFileType());
			values.put("path", uploadFile.getPath().getAbsolutePath());
			values.put("status", uploadFile.isDone());
		}
		else
		{	// null when uploading one text, put into text

			values.put("text", detailEditText.getText().toString());
			//default status true.
			values.put("status",true);
		}
		
		// Runs under the activity lock because upload replies call it from their own threads; each
		// call opens and closes the writable database, and insert failures are logged, not
		// rethrown.
		synchronized (this)
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try
			{
				db.insert("resource_taken", null, values);
			}
			catch (SQLiteConstraintException e)
			{
				Log.v(TAG, "Insert DB Error: " + e.toString());
			}
			catch (SQLiteException e)
			{
				Log.v(TAG, "Insert DB Error: " + e.toString());
			}
			finally
			{
				if (db.isOpen())
					db.close();
			}
		}
	}

	// read the saved info from db
	private void readResTakenDB(boolean isMedia)
	{
		// Rebuilds the entry from every row for this lesson and resource: for media each row
		// becomes an UploadFile, and any row sets hasPreMedia; for text each row's text is written
		// into the box in turn, so the last row read wins, and any row sets hasPreText.
		if (dbHelper == null)
			dbHelper = new DataBaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = null;
		if (isMedia)
		{
			String[] columns = { "name", "type", "path", "status" };
			cursor = db.query("resource_taken", columns, "lesson_id = ? and resource_id = ?",
					new String[] {"" + resource.getLessonId(), "" + resource.getId()}, null, null, null);

			cursor.moveToFirst();

			//check if exists the previous homework resource
			if(cursor!=null&&cursor.getCount()>0)
				hasPreMedia=true;

			while (!cursor.isAfterLast())
			{
				UploadFile fileUploaded = new UploadFile();
				fileUploaded.setFilename(cursor.getString(cursor.getColumnIndexOrThrow("name")));
				fileUploaded.setFileType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
				fileUploaded.setPath(new File(cursor.getString(cursor.getColumnIndexOrThrow("path"))));
				fileUploaded.setDone(cursor.getInt(cursor.getColumnIndexOrThrow("status")) == 1 ? true : false);
				
				//homework type
				fileUploaded.setHwType("MobileAttach");
				// Thumbnails are rebuilt from the stored path since bitmaps are not saved; types
				// other than picture, video or audio get none.
				fileUploaded.setExtType("."+Utils.getFileExt(cursor.getString(cursor.getColumnIndexOrThrow("path"))));
				if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equalsIgnoreCase("picture"))
					fileUploaded.setBitmap(Utils.getPhotoBtm(cursor.getString(cursor.getColumnIndexOrThrow("path"))));
				else if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equalsIgnoreCase("video"))
				{
					fileUploaded.setBitmap(Utils.getVideoBtm(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("path")))));
				}
				else if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equalsIgnoreCase("audio"))
				{
					fileUploaded.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.audio_file_icon));
				}
				filesUploaded.add(fileUploaded);
				cursor.moveToNext();
			}
		} // isMedia
		else
		{
			String colStudentText="text";
			String[] columns = {colStudentText};
			cursor = db.query("resource_taken", columns, "lesson_id = ? and resource_id = ?",
			          new String[] {"" + resource.getLessonId(), "" + resource.getId()}, null, null, null);
			cursor.moveToFirst();
			
			//检测是否存在先前提交的文本
			if(cursor!=null&&cursor.getCount()>0)
				hasPreText=true;
			
			while (!cursor.isAfterLast())
			{
				String studentText=cursor.getString(cursor.getColumnIndexOrThrow(colStudentText));
				detailEditText.setText(studentText);
				cursor.moveToNext();
			}
		}
		// The cursor and database are closed before returning in both branches.
		if(!cursor.isClosed())
			cursor.close();
		if (db.isOpen())
			db.close();
	}
	
	private void deleteResFromDB(int pos)
	{
		if (dbHelper == null)
			dbHelper = new DataBaseHelper(this);
		// Out-of-range positions are ignored; rows are matched by file name alone.
		if (pos < filesUploaded.size())
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("resource_taken", "name = ?", new String[] { filesUploaded.get(pos).getFilename() });
		}
	}
	
	private void popupAlert(String title, String message)
	{
		// The dialog cannot be dismissed by back or outside touch; Cancel just closes it, while
		// Continue posts text directly for type 57 or, for type 58, deletes earlier media on the
		// server first.
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Continue", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (typeId)
				{
					case 57:
						postResources(false);
						break;
					case 58:
						deleteAllPreRes();
						break;

					default:
						break;
				}
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
	}
	
	private void deleteAllPreRes()
	{
		String url = DataManager.getDelHWResUrl(this, resource.getUrl());
		RestfulCall.getInstance().request(url, new BaseRequestListener()
		{
			@Override
			public void onComplete(final String response, Object state)
			{
				// Whatever the reply, a message goes to handler, which runs postResources(true) on
				// the main thread.
				Message msg = handler.obtainMessage();
				msg.sendToTarget();
			}
		});
	}

	/**
	 * Created with the activity, so it is bound to the main looper and the media post starts on
	 * the UI thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			postResources(true);
		};
	};

	@Override
	protected void onPause()
	{
		// The recorder dialog is dismissed whenever the screen is paused, unless it is already
		// being removed.
		if(dialogFrag != null&&!dialogFrag.isRemoving())
			dialogFrag.dismiss();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Save all files upload into db
		if (filesUploaded != null)
			for (UploadFile aFilesUploaded : filesUploaded)
				 saveResTaken2DB(aFilesUploaded);
		super.onDestroy();
	};
}
