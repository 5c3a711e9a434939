/*
 * Lets the user compose a blog entry in one category (text, photo, video or audio), chosen by the
 * "cate" extra, and posts it with an optional attached file. initViews wires up only the widgets
 * for that category. Picking, capturing, drawing on or recording media each end in addUploadFile,
 * which replaces the single uploadFile that postResources later sends along with the title and
 * description. Upload progress arrives through onUpdateNotiPro and is shown in per-file
 * notifications. The recording clock's ticks are passed through the handler so the timer text is
 * set on the main thread.
 */
package garratia.anl.wizlearnapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import garratia.anl.Utility.AudioRecorderHelper;
import garratia.anl.Utility.Clock;
import garratia.anl.Utility.UploadMediaHelper;
import garratia.anl.Utility.Utils;
import garratia.anl.network.BaseRequestListener;
import garratia.anl.network.RestfulCall;
import garratia.anl.network.UploadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BlogPostActivity extends FragmentActivity implements Clock.ClockListener, RestfulCall.UpdateNotificationProgress{
	
	private Button backBtn;
	private Button sendBtn;
	private Button addBtn;
	private Button clearImageViewBtn;
	private Button drawBtn;
	private Button stopBtn;
	private Button playBtn;
	private Button recordBtn;
	
	private EditText titleEditView;
	private EditText descriptionEditView;
	
	private ProgressBar postProgressBar;
	private ProgressBar capturingBar;
	private ImageView showImageview;
	private RelativeLayout preImageViewContainer;
	private RelativeLayout addShowContainer;
	private LinearLayout audioContainer;
	private TextView titleTextView;
	private TextView recordTimeText;
	
	private Bitmap bitmap;
	private Uri uploadUri;
	/**
	 * The one file sent with the post. Each new pick, capture, drawing or recording replaces it,
	 * and it stays null for text posts or until media is chosen.
	 */
	private UploadFile uploadFile;
	
	/**
	 * Category label from the launching intent, e.g. "Post photo". Substring tests on it pick the
	 * layout and whether sending counts as a media upload.
	 */
	private String cate = "";
	private int bid = 0;
	
	/**
	 * Notification and notify id per filename, both created on the first progress callback for
	 * that file.
	 */
	private Map<String, Notification> notiMap;
	private Map<String, Integer> notificationIDMap;
	private NotificationManager notificationManager;
	
	private Clock clock;
	private AudioRecorderHelper audioHelper;
	 
	/**
	 * Created with the activity on the main thread, so handleMessage runs there. 2001 carries the
	 * clock's formatted time; 2003 stops the clock and returns the audio buttons to the same idle
	 * state the stop button leaves them in.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 2001:
				recordTimeText.setText("Time: " + msg.getData().getString("time"));
				break;
				
			case 2003:
				clock.stop();
				enableButton(playBtn);
				enableButton(recordBtn);
				disableButton(stopBtn);
				break;
			}
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_post_layout);
		// Without a network initViews is skipped and no listeners are set, so nothing on the
		// screen responds.
		if(!Utils.hasNetwork(this)){
			Toast.makeText(this, "Sorry, no network connection !", Toast.LENGTH_LONG).show();
		}else{
			cate = getIntent().getStringExtra("cate");
			bid = getIntent().getIntExtra("bid", 0);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			initViews();
			titleTextView.setText(cate == null?"":cate);
			
			backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			sendBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Hiding send before posting keeps a second tap from starting another request
					// while this one is running.
					sendBtn.setVisibility(View.GONE);
					postProgressBar.setVisibility(View.VISIBLE);
					
					// For "Post text" the post goes out without pfiletype. Every other category is
					// treated as media, e.g. "Post audio" leads to postResources(true).
					if(!cate.contains("text")){
						postResources(true);
						Toast.makeText(BlogPostActivity.this, "Uploading now! \r\n" +" you can see the progress at notification bar!", 
								Toast.LENGTH_LONG).show();
						
					}else{
						postResources(false);
					}
				}
			});
		}
	}
	
	private void initViews(){
		backBtn = (Button) findViewById(R.id.blog_post_back_btn);
		sendBtn = (Button) findViewById(R.id.blog_post_send_btn);
		postProgressBar = (ProgressBar) findViewById(R.id.blog_post_btn_progressbar);
		postProgressBar.setVisibility(View.GONE);
		
		capturingBar = (ProgressBar) findViewById(R.id.capturing_bar);
		
		titleTextView = (TextView) findViewById(R.id.blog_post_header_logo);
		
		addShowContainer = (RelativeLayout) findViewById(R.id.add_n_show);
		audioContainer = (LinearLayout) findViewById(R.id.post_audio_container);
		
		titleEditView = (EditText) findViewById(R.id.blog_title);
		descriptionEditView = (EditText) findViewById(R.id.blog_description);
		
		// Only one branch runs, and the widgets of the other branches stay null. Handlers that use
		// them, such as clear or the audio buttons, are only reachable from their own branch.
		if(cate !=null && cate.contains("text")){
			addShowContainer.setVisibility(View.GONE);
			audioContainer.setVisibility(View.GONE);
			
		} else if(cate !=null && (cate.contains("video") || cate.contains("photo"))){
			preImageViewContainer = (RelativeLayout) findViewById(R.id.blog_post_pre_view_container);
		
			showImageview = (ImageView) findViewById(R.id.post_item_imageview);
			clearImageViewBtn = (Button) findViewById(R.id.image_clear_btn);
			audioContainer.setVisibility(View.GONE);
			preImageViewContainer.setVisibility(View.GONE);
			
			addBtn = (Button) findViewById(R.id.add_btn);
			addBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// uploadUri is reset before the chooser opens; the result handlers set it
					// again from whatever comes back.
					if(cate !=null){
						if(Utils.isSDExist()){
							uploadUri = null;
							if(cate.contains("photo")){
								UploadMediaHelper.getInstance(BlogPostActivity.this).showAlert("Upload Media", 
										1, "Choose photo from gallery", "Capture a photo");
							}else if(cate.contains("video")){
								UploadMediaHelper.getInstance(BlogPostActivity.this).showAlert("Upload Media", 1,
										"Choose video from gallery", "Capture a video");
							}
							
						}else{
							Toast.makeText(BlogPostActivity.this, "Sorry, no SD card found", Toast.LENGTH_LONG).show();
						}
					}
					
				}
			});
			
			drawBtn = (Button) findViewById(R.id.image_draw_btn);
			// Sends the current image path to ImageViewActivity under request 1010. The edited
			// result comes back through onActivityResult and replaces both the preview and the
			// upload file.
			drawBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(BlogPostActivity.this, ImageViewActivity.class);
					intent.putExtra("image_uri", uploadUri.getPath());
					intent.putExtra("position", 0);
					startActivityForResult(intent, 1010);
					
				}
			});
			
			// The draw button is offered for photos only.
			if(cate.contains("video")){
				drawBtn.setVisibility(View.GONE);
			}
			
			clearImageViewBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clear(); 
				}
			});
			
		}else if(cate !=null && cate.contains("audio")){
			
			addShowContainer.setVisibility(View.GONE);
			audioContainer.setVisibility(View.VISIBLE);
			
			stopBtn = (Button) findViewById(R.id.audio_stop_btn);
			// Stop and play start disabled; the record button is the only way in until something
			// has been recorded.
			disableButton(stopBtn);
			playBtn = (Button) findViewById(R.id.audio_play_btn);
			disableButton(playBtn);
			recordBtn = (Button) findViewById(R.id.audio_record_btn);
			recordTimeText = (TextView) findViewById(R.id.audio_time);
			
			audioHelper = AudioRecorderHelper.getInstance(BlogPostActivity.this);
			audioHelper.setHandler(handler);
			
			clock = new Clock(BlogPostActivity.this);
			recordBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Recording acts only on ACTION_UP, and returning true consumes every touch
					// event on the button, the down events included.
					if(!Utils.isSDExist()){
						Toast.makeText(BlogPostActivity.this, "Sorry, no SD card found", Toast.LENGTH_LONG).show();
						
					}else{
						switch(event.getAction()){
						case MotionEvent.ACTION_UP:
							clock.start();
							audioHelper.startRecording();
							// The recording file is registered as the upload as soon as recording
							// starts, typed "Audio" with its own extension.
							addUploadFile(audioHelper.getAudioFile(), "Audio", "." + Utils.getFileExt(
									Utils.getFilename(audioHelper.getAudioFile().getAbsolutePath())));
							disableButton(recordBtn);
							enableButton(stopBtn);
							disableButton(playBtn);
							
							break;
						}
					}
					
					return true;
				}
			});
			
			stopBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					// Stops both the clock and the recorder and returns the buttons to idle, with
					// play now available.
					case MotionEvent.ACTION_UP:
						enableButton(playBtn);
						enableButton(recordBtn);
						disableButton(stopBtn);
						clock.stop();
						audioHelper.stopRecording();

						break;
					}
					
					return true;
				}
			});
			
			playBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_UP:
						
						// Playback reuses the clock to show elapsed time and keeps record locked
						// until stop is pressed or message 2003 arrives.
						disableButton(recordBtn);
						enableButton(stopBtn);
						disableButton(playBtn);
						audioHelper.playRecord();
						clock.start();
						
						break;
					}
					
					return true;
				}
			});
			
		}
		
	}
	
	private void enableButton(Button btn){
		btn.setEnabled(true);
		btn.setFocusable(true);
		btn.setPressed(false);
	}
	
	/**
	 * Besides being disabled, the button also loses focus and is drawn pressed; enableButton
	 * undoes all three.
	 */
	private void disableButton(Button btn){
		btn.setEnabled(false);
		btn.setFocusable(false);
		btn.setPressed(true);
	}
	
	//Clears the preview image and the file it would have sent
	private void clear(){
		showImageview.setImageBitmap(null);
		uploadFile = null;
		// The layout is reset only when a bitmap was held. The view's reference is dropped first
		// so it never draws the recycled bitmap.
		if(bitmap!=null){
			bitmap.recycle();
			bitmap = null;
			addBtn.setVisibility(View.VISIBLE);
			preImageViewContainer.setVisibility(View.GONE);
		}
		
	}
	
	
	public void capturePhoto() {
		// Asks the camera app for a photo under request 1000, whose result getPhoto handles.
		Intent m_shot_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		m_shot_intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3000);
		startActivityForResult(m_shot_intent, 1000);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. Requests 1000 and 1001 go to getPhoto, 1002 and 1003 go
		// to getVideo, and 1010 is the return from the drawing screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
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
				
			case 1010:
				// 1000 is the default when "position" is absent, so it serves as the no-result
				// marker. Both a real position and a path are needed before the edited image
				// replaces the upload and the preview.
				int position = data.getIntExtra("position", 1000);
				
				String filePath = data.getStringExtra("image_url");
				if(position!=1000&& filePath!=null){
					addUploadFile(new File(filePath), "Image", "."+Utils.getFileExt(
							Utils.getFilename(filePath)));
					showImageview.setImageBitmap(Utils.getPhotoBtm(filePath));
					uploadUri = Uri.parse(filePath);
				}
				
				break;
			default:
				break;
			}
		}
	}
	
	private void getPhoto(Intent data){
		// The preview is shown and the add button hidden before any image is loaded.
		addBtn.setVisibility(View.GONE);
		preImageViewContainer.setVisibility(View.VISIBLE);
		if (data != null) {
			// A gallery pick returns paths in "all_path", and only the first one is used.
			String[] path = data.getStringArrayExtra("all_path");
			bitmap = Utils.getPhotoBtm(path[0]);
			uploadUri = Uri.parse(path[0]);
			
			addUploadFile(new File(uploadUri.getPath()), "Image", "."+Utils.getFileExt(
					Utils.getFilename(path[0])));
			showImageview.setImageBitmap(bitmap);
			
		} else {
			// No data means a camera capture, whose file location UploadMediaHelper kept in
			// captureResPath.
			uploadUri = UploadMediaHelper.getInstance(BlogPostActivity.this).captureResPath;
			// When the manufacturer string is "NEXUS", the image is loaded directly without
			// rotation. All other devices first rewrite the file upright.
			if(Build.MANUFACTURER.equalsIgnoreCase("NEXUS")){
				bitmap = Utils.getPhotoBtm(uploadUri.getPath());
				addUploadFile(new File(uploadUri.getPath()), "Image", "."+Utils.getFileExt(
						Utils.getFilename(uploadUri.getPath())));
				showImageview.setImageBitmap(bitmap);
			}else{
				capturingBar.setVisibility(View.VISIBLE);
				// Rotation rewrites the file off the main thread while capturingBar shows.
				// Decoding and registering wait until it finishes, so both see the rotated file.
				// The 320x480 bounds keep the preview bitmap small.
				new Thread(new Runnable(){

					@Override
					public void run() {
						correctRotation(uploadUri.getPath());
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								bitmap = Utils.decodeSampledBitmapFromResource(uploadUri.getPath(), 320, 480);
								addUploadFile(new File(uploadUri.getPath()), "Image", "."+Utils.getFileExt(
										Utils.getFilename(uploadUri.getPath())));
								
								capturingBar.setVisibility(View.GONE);
								showImageview.setImageBitmap(bitmap);
							}
						});
					}
					
				}).start();
				
			}
			
		}
	}

	private void getVideo(Intent data){
		addBtn.setVisibility(View.GONE);
		preImageViewContainer.setVisibility(View.VISIBLE);
		if (data != null) {
			// The picker's content URI is turned into a file-path URI because UploadFile is built
			// from new File(uploadUri.getPath()). With null data nothing is loaded, and the empty
			// preview stays visible.
			uploadUri = Utils.convertContentUri2SDCardUri(BlogPostActivity.this, data.getData());
			
			bitmap = Utils.getVideoBtm(uploadUri);
			
			showImageview.setImageBitmap(bitmap); 
			
			addUploadFile(new File(uploadUri.getPath()), "Video", "."+Utils.getFileExt(
					Utils.getFilename(uploadUri.getPath())));
		}
	}
	
	/**
	 * Replaces the pending upload. fileType and extType both receive ext, e.g. ".jpg". hwType gets
	 * the label "Image", "Audio" or "Video", which postResources sends as pfiletype.
	 */
	private void addUploadFile(File file, String fileType, String ext){
		uploadFile = null;
		uploadFile = new UploadFile();
		uploadFile.setPath(file);
		uploadFile.setFilename(Utils.getFilenameWithoutExt(file.getAbsolutePath()));
		uploadFile.setFileType(ext);
		uploadFile.setExtType(ext);
		uploadFile.setHwType(fileType);
	}
	
	/**
	 * Next notification id. Each new filename takes the current value and then increments it, so
	 * the first file gets 0 and the second gets 1.
	 */
	int id = 0;
	private void postResources(boolean isMedia){
		// puid and school_id are read with null defaults; the school id becomes a path segment of
		// the handler URL.
		SharedPreferences sp = getSharedPreferences("wizlearn_preference", MODE_PRIVATE);
		String puid = sp.getString("puid", null);
		String schoolId = sp.getString("school_id", null);
		
		String url = "https://learning.example/" + schoolId + "/blogs/BL_PublicFileHandler.ashx";
		
		Bundle params = new Bundle();
		
		params.putString("puid", puid);
		params.putString("bid", String.valueOf(bid));
		params.putString("btitle", titleEditView.getText().toString());
		params.putString("bentry", descriptionEditView.getText().toString());
		// pfiletype is only sent for media posts that actually have a file. uploadFile itself is
		// passed either way and is null for text posts.
		if(isMedia && uploadFile!=null){
			params.putString("pfiletype", uploadFile.getHwType());
		}
		
		// A fresh RestfulCall reports progress to onUpdateNotiPro through setListener and reports
		// the result to the BaseRequestListener below.
		RestfulCall call = RestfulCall.getNewInstance();
		call.setListener(BlogPostActivity.this);
		call.request(url, params, "post", uploadFile, new BaseRequestListener() {

			@Override
			public void onComplete(String response, Object state) {
				// A response containing "Success" counts as success. In both cases the toast is
				// posted to the UI thread and the activity then finishes.
				if(response.contains("Success")){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Bundle params = new Bundle();
							params.putString("cate_id", "Native View");
							params.putString("act_id", "Post");
							params.putString("lbl_id", "Blog post"); 
							Toast.makeText(BlogPostActivity.this, "Successfully uploaded...", Toast.LENGTH_LONG).show();
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(BlogPostActivity.this, "Uploaded failed...", Toast.LENGTH_LONG).show();
						}
					});
					
				}
				finish();
			}
			
		});  
		Toast.makeText(BlogPostActivity.this, "Downloading and you can see the progress at the notification bar.", 
				Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clock and audioHelper exist only in the audio category, hence the null checks.
		if(clock!=null){
			clock.stop();
		}
		if(audioHelper!=null){
			audioHelper.clear();
		}
	}

	@Override
	public void onClockStart() {
		
	}

	@Override
	public void onClockUpdate(String time) {
		// Each tick is wrapped in message 2001 with the time under "time", so the handler updates
		// recordTimeText on the main thread.
		Bundle bundle = new Bundle();
		bundle.putString("time", time);
		Message msg = handler.obtainMessage();
		msg.what = 2001;
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onClockStop() {

	}

	@Override
	public void onUpdateNotiPro(int progress, String filename) {
		// Locking on the activity serialises progress callbacks around the lazily built maps. The
		// first call for a filename only builds its notification, and posting starts from the
		// second call: progress 5 then 12 shows only 12%.
		synchronized (this) {
			if(notiMap!=null && notiMap.get(filename)!=null){
				notiMap.get(filename).contentView.setProgressBar(R.id.notification_status_progress, 100, progress, false);
				notiMap.get(filename).contentView.setTextViewText(R.id.notification_status_text, "Uploading....   " + progress + "%");
				notificationManager.notify(notificationIDMap.get(filename), notiMap.get(filename));
				
			}else{
				prepareNotification(filename);
			}
		}
		
	}
	
	@SuppressLint("NewApi") 
	private void prepareNotification(String filename){
		// Both maps are created together on first use.
		if(notiMap == null || notificationIDMap == null){
			notiMap = new HashMap<String, Notification>();
			notificationIDMap = new HashMap<String, Integer>();
		}

		int icon = R.drawable.ic_launcher;
		
		Intent intent = new Intent(this, MPMediaUploadActivity.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
		contentView.setImageViewResource(R.id.notification_status_icon, icon);
		
		Notification noti = null;
		// build() exists from API 16 (Jelly Bean); older releases use getNotification() instead.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			noti = new Notification.Builder(this).setContentTitle(filename).setContentText(filename)
					.setSmallIcon(icon).setContentIntent(pendingIntent).setContent(contentView).build();
		}else{
			noti = new Notification.Builder(this).setContentTitle(filename).setContentText(filename)
					.setSmallIcon(icon).setContentIntent(pendingIntent).setContent(contentView).getNotification();
		}
		// Auto-cancel removes the notification when the user taps it.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// A repeated filename replaces its entry and gets a new id.
		notiMap.put(filename, noti);
		notificationIDMap.put(filename, id);
		id++;
	}
	
	
	//Rewrites the image file rotated according to its EXIF orientation
	private void correctRotation(String filePath){
		// The image is decoded with 480x800 bounds and later overwritten as PNG, so the file on
		// disk ends up at the decoded size. The quality argument is ignored for lossless PNG.
		Bitmap btm = Utils.decodeSampledBitmapFromResource(filePath, 480, 800);
		FileOutputStream out = null;
		try {
			ExifInterface ei = new ExifInterface(filePath);
			// A missing orientation tag yields ORIENTATION_UNDEFINED, which is passed to
			// Utils.rotateBitmap unchanged.
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			
			btm = Utils.rotateBitmap(btm, orientation);
			
			out = new FileOutputStream(filePath);
			btm.compress(Bitmap.CompressFormat.PNG, 0, out);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Any failure on close is swallowed, including when the stream was never opened.
			try{
				out.close();
			}catch(Throwable t){
				
			}
		}
	}
	
	
}
