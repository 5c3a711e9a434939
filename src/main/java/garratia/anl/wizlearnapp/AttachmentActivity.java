/*
 * Lists the message attachments passed in the launching intent, downloads each on request and
 * opens downloaded files in a viewer chosen by file extension. The adapter draws each row and
 * stores a category drawable id as the row icon's tag. Clicks and download callbacks read that tag
 * back, both to reject unsupported types and to swap the to-download icon for the real one.
 * DownloadingHelper reports progress, completion and failure back here by list position, and these
 * callbacks update the attachment's flags and its visible row. Audio files play in a dialog where
 * a Clock feeds the elapsed time through the handler to the timer label.
 */
package garratia.anl.wizlearnapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.artifex.mupdfdemo.MuPDFActivity;

import garratia.anl.Objects.MSGAttachmentMobile;
import garratia.anl.Utility.AudioRecorderHelper;
import garratia.anl.Utility.Clock;
import garratia.anl.Utility.DownloadingHelper;
import garratia.anl.Utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class AttachmentActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DownloadingHelper.DownloadingListener, Clock.ClockListener {

	private LayoutInflater inflater;
	private ArrayList<MSGAttachmentMobile> attachments;
	private MobileProSubAdapter adapter;
	private Button backBtn;
	private Button downLoadAllBtn;
	private ListView listView;
	private boolean isCertis;
	
	private Button playBtn;
	private Button stopBtn;
	private TextView filenameTextView;
	private TextView audioTimeTextView;
	private Clock clock;
	
	/**
	 * Created on the main thread, so its messages run there and may touch views. What 2001 carries
	 * the time string that onClockUpdate packs under "time". What 2003 stops the clock and resets
	 * the dialog buttons to the ready-to-play state.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case 2001:
				audioTimeTextView.setText("Playing: " + msg.getData().getString("time"));
				break;
			case 2003:
				clock.stop();
				enableButton(playBtn);
				disableButton(stopBtn);
				break;
			default:
				break;
			}
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attach_layout);
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		attachments = getIntent().getParcelableArrayListExtra("attachments");
		backBtn = (Button) findViewById(R.id.attch_back_btn);
		backBtn.setOnClickListener(this);
		
		downLoadAllBtn = (Button) findViewById(R.id.attch_download_all);
		downLoadAllBtn.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.attch_listview);
		listView.setOnItemClickListener(this);
		// The school id decides isCertis, which only affects the encrypted flag handed to the PDF
		// viewer.
		SharedPreferences preferences = getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE);
		String id = preferences.getString("school_id", null);
		if(id.equalsIgnoreCase("certis")){
			isCertis = true;
		}else{
			isCertis = false;
		}
		// The adapter is created only when there is at least one attachment; otherwise the list
		// stays empty and a toast is shown.
		if(null != attachments && attachments.size()>0){
			for(MSGAttachmentMobile att : attachments){
				att.setDownLoaded(Utils.isDownloadResource(att.getUrl())); // mark attachments already on disk as downloaded
			}
			adapter = new MobileProSubAdapter();
			listView.setAdapter(adapter);
		}else{
			Toast.makeText(AttachmentActivity.this, "There is no any attachment to download !",
					Toast.LENGTH_LONG).show();
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag holds the category id set in getView, not the icon currently shown, so
		// unsupported extensions are refused here even before any download.
		if (getDrawableId(view) == R.drawable.mp_inaccessibledownloads) {
			Toast.makeText(this, "Not supported !", Toast.LENGTH_SHORT).show();
		} else {
			// Downloads when the file is not on disk and no helper is already running for it;
			// otherwise the item is handed to formIntent to be opened.
			if (!Utils.isFileExist(attachments.get(position).getFileName()) && !attachments.get(position).isDownLoading()){
				attachments.get(position).setDownLoading(true);   //It's(Downloading) marking immediately
				String url = "https://lms.example/" + attachments.get(position).getUrl();
				// The position travels with the helper so its callbacks can find the same
				// attachment and row again.
				DownloadingHelper downloadingHelper = new DownloadingHelper(this,url,position);			
				downloadingHelper.start();
				Toast.makeText(this, "Processing now...", Toast.LENGTH_LONG).show();
			}else{
				formIntent(attachments.get(position));
			}
		}
	}

	
	/**
	 * Matching uses contains on the lower-cased extension and the first matching branch wins, so
	 * "docx" opens as msword and "pptx" as powerpoint. An extension that matches no branch leaves
	 * the click with no effect.
	 */
	private void formIntent(MSGAttachmentMobile item){
		String ext = Utils.getFileExt(item.getFileName()).toLowerCase(Locale.ENGLISH);
		Bundle bundle = new Bundle();
		String path;
		if(ext.contains("mp4") || ext.contains("m4v") || ext.contains("mov") || ext.contains("3gp") || ext.contains("wmv")){
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "asknlearn" + File.separator + item.getFileName();
			bundle.putString("url", path);
			bundle.putString("urltype", "19");
			goIntentPage(VideoViewActivity.class, bundle);			
		}else if (ext.contains("jpg") || ext.contains("jpeg") ||ext.contains("png") ||ext.contains("tiff") ||ext.contains("tif") ||ext.contains("bmp") ||ext.contains("BMPF") ||ext.contains("gif")){ 
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "asknlearn" + File.separator + item.getFileName();
			bundle.putString("image_uri", path);
			goIntentPage(ZoomImageActivity.class, bundle);
		}else if(ext.contains("mp3") || ext.contains("m4a") || ext.contains("wav") || ext.equalsIgnoreCase("wma")){ 
			createAudioDialog(item.getFileName());
		}else if(ext.contains("doc")){
			openThirdApp(item.getFileName(), "application/msword");			
		}else if(ext.contains("ppt")){			
			openThirdApp(item.getFileName(), "application/vnd.ms-powerpoint");			
		}else if(ext.contains("xls")){
			openThirdApp(item.getFileName(), "application/vnd.ms-excel");
		}else if(ext.contains("pdf")){			
			// The PDF viewer gets the file as a plain path URI plus the encrypted flag taken from
			// isCertis.
			Uri uri = Uri.parse(Utils.getAPPFileDirPath() + item.getFileName());
			Intent intent = new Intent(this,MuPDFActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("encrypted", isCertis);
			startActivity(intent);
		}else if(ext.contains("txt")){
			String filePath = Utils.getAPPFileDirPath() + item.getFileName();
			Intent intent = new Intent(this, TextReadActivity.class);
			intent.putExtra("path", filePath);
			startActivity(intent);
		}
	}
	
	
	/**
	 * 
	 * @param target the page which is wanted to run
	 * @param bundle  bundle values
	 */
	public void goIntentPage(Class<?> target, Bundle bundle) {
		// Every bundle key is copied with getString, so a non-String value would arrive as null;
		// all callers here put only strings.
		synchronized (this) {
			Intent intent = new Intent();			
			intent.setClass(this, target);
			if (bundle != null) {
				Iterator<String> it = bundle.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					intent.putExtra(key, bundle.getString(key));
				}
			}
			startActivity(intent);
		}
	}
	
	private void openThirdApp(String fileName, String type) {
		Intent it = new Intent();
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setAction(android.content.Intent.ACTION_VIEW);
		it.setDataAndType(Uri.parse("file://" + Utils.getAPPFileDirPath() + fileName), type);
		startActivity(it);
	}

	/**
	 * Reads straight from the activity's attachments list, so flag changes made by the download
	 * callbacks show up whenever a row is redrawn.
	 */
	class MobileProSubAdapter extends BaseAdapter {
		
		private String ext; 
		@Override
		public int getCount() {
			return attachments.size();
		}

		@Override
		public Object getItem(int position) {
			return attachments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through ViewHolder, so every field must be reset on each call or
			// it keeps values from another attachment.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mobileprosub_item_layout, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.mobsub_imageview);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.mobsub_title_textview);
				holder.fileTypeTextView = (TextView) convertView.findViewById(R.id.mobsub_filetype_textview);
				holder.statusTextView = (TextView) convertView.findViewById(R.id.mobsub_resource_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.titleTextView.setText(attachments.get(position).getFileName());
			holder.fileTypeTextView.setText(attachments.get(position).getAttachType());
			holder.statusTextView.setVisibility(View.GONE);
			
			// Here the extension is compared whole and ignoring case, unlike formIntent; for
			// example "DOCX" gets the doc icon.
			ext = Utils.getFileExt(attachments.get(position).getFileName());
			
			if(ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("m4v") || ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("wmv")){
				if (attachments.get(position).isDownLoaded()) {
					holder.imageView.setImageResource(R.drawable.mp_vid);
				} else {
					holder.imageView.setImageResource(R.drawable.mp_to_download);
				}
				// The tag is the category icon even while the to-download icon is displayed, which
				// lets onDownloadCompleted restore the right icon later.
				holder.imageView.setTag(R.drawable.mp_vid);
			}else if(ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("wma")){
				if (attachments.get(position).isDownLoaded()) {
					holder.imageView.setImageResource(R.drawable.mp_sound);
				} else {
					holder.imageView.setImageResource(R.drawable.mp_to_download);
				}
				holder.imageView.setTag(R.drawable.mp_sound);
			}else if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("JPG") || ext.equalsIgnoreCase("jpeg") ||ext.equalsIgnoreCase("png") ||ext.equalsIgnoreCase("tiff") ||ext.equalsIgnoreCase("gif") ||ext.equalsIgnoreCase("tif") ||ext.equalsIgnoreCase("bmp") ||ext.equalsIgnoreCase("BMPF")){
				if (attachments.get(position).isDownLoaded()) {
					holder.imageView.setImageResource(R.drawable.mp_image);
				} else {
					holder.imageView.setImageResource(R.drawable.mp_to_download);
				}
				holder.imageView.setTag(R.drawable.mp_image);
			}else if(ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx") || ext.equalsIgnoreCase("txt")){
				if (attachments.get(position).isDownLoaded()) {
					holder.imageView.setImageResource(R.drawable.mp_doc);
				} else {
					holder.imageView.setImageResource(R.drawable.mp_to_download);
				}
				holder.imageView.setTag(R.drawable.mp_doc);
			}else if(ext.equalsIgnoreCase("xlsx") || ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("csv")){
				if (attachments.get(position).isDownLoaded()) {
					holder.imageView.setImageResource(R.drawable.mp_xls);
				} else {
					holder.imageView.setImageResource(R.drawable.mp_to_download);
				}
				holder.imageView.setTag(R.drawable.mp_xls);
			}else if(ext.equalsIgnoreCase("pptx") || ext.equalsIgnoreCase("ppt")){
				if (attachments.get(position).isDownLoaded()) {
					holder.imageView.setImageResource(R.drawable.mp_ppt);
				} else {
					holder.imageView.setImageResource(R.drawable.mp_to_download);
				}
				holder.imageView.setTag(R.drawable.mp_ppt);
			}else if(ext.equalsIgnoreCase("pdf")){
				if (attachments.get(position).isDownLoaded()) {
					holder.imageView.setImageResource(R.drawable.mp_pdf);
				} else {
					holder.imageView.setImageResource(R.drawable.mp_to_download);
				}
				holder.imageView.setTag(R.drawable.mp_pdf);
			}else{
				holder.imageView.setImageResource(R.drawable.mp_inaccessibledownloads);   //Not supported
				holder.imageView.setTag(R.drawable.mp_inaccessibledownloads);
			}
			
			// Only hides the progress bar; it is made visible solely by onDownloading.
			if((attachments.get(position).isDownLoaded()) || attachments.get(position).isCompleted()){
				convertView.findViewById(R.id.mobsub_imageview_bar).setVisibility(View.GONE);   
			}
			
			return convertView;
		}
		
		class ViewHolder {
			private TextView titleTextView;
			private TextView statusTextView;					
			private ImageView imageView;
			private TextView fileTypeTextView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.attch_back_btn:
			finish();
			break;
		case R.id.attch_download_all:
			// Starts one helper per attachment that is neither downloading nor already on disk,
			// marking each first so a tap during the loop cannot start a duplicate.
			for(int i=0;i<attachments.size();i++){
				if(!attachments.get(i).isDownLoading() && !Utils.isFileExist(attachments.get(i).getFileName())){
					attachments.get(i).setDownLoading(true);
					String url = "https://lms.example/" + attachments.get(i).getUrl();
					DownloadingHelper downloadingHelper = new DownloadingHelper(this,url,i);
					downloadingHelper.start();
				}
			}			
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onDownloading(int percent, int position) {
		// Rows are matched by title text rather than by index, because a ListView child index
		// differs from the adapter position once the list is scrolled.
		synchronized(this){
			for (int i = 0; i < listView.getChildCount(); i++) {
				if (attachments.get(position).getFileName().equalsIgnoreCase(((TextView) listView.getChildAt(i).findViewById(R.id.mobsub_title_textview)).getText().toString())) {
					listView.getChildAt(i).findViewById(R.id.mobsub_imageview_bar).setVisibility(View.VISIBLE);
					((ProgressBar)listView.getChildAt(i).findViewById(R.id.mobsub_imageview_bar)).setProgress(percent);
					// The bar is shown and filled on each report and hidden again at 100 percent.
					if (percent == 100) {
						listView.getChildAt(i).findViewById(R.id.mobsub_imageview_bar).setVisibility(View.GONE);
					}
				}else if(!attachments.get(position).isDownLoading() && attachments.get(position).isCompleted()){
					listView.getChildAt(i).findViewById(R.id.mobsub_imageview_bar).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onDownloadCompleted(final int position) {
		synchronized(this){
			// Setting these flags makes the next click open the file instead of downloading it,
			// and makes getView draw the category icon.
			attachments.get(position).setDownLoading(false);
			attachments.get(position).setCompleted(true);
			attachments.get(position).setDownLoaded(true);
			
			// View changes are posted to the UI thread, since this callback may arrive from the
			// helper's thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(AttachmentActivity.this, "Download completed!", Toast.LENGTH_LONG).show();
					if(Utils.isFileExist(Utils.getFilename(attachments.get(position).getUrl()))){
						// Child index equals position minus the first visible position. For
						// example, position 7 with row 5 at the top gives child 2. An off-screen
						// row gives null, and getView draws the right icon when it scrolls back
						// in.
						if (listView.getChildAt(position - listView.getFirstVisiblePosition()) != null) { 						
							if (attachments.get(position).getFileName().equalsIgnoreCase(((TextView) listView.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.mobsub_title_textview)).getText().toString())) {
								ImageView imgView =  (ImageView) listView.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.mobsub_imageview);
								// Replaces the to-download icon with the category icon stored in
								// the row's tag.
								imgView.setImageResource(getDrawableId(listView.getChildAt(position - listView.getFirstVisiblePosition())));	
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void onDownloadFailed(int position) {
		// Clearing the flag lets a later tap or Download all try again.
		attachments.get(position).setDownLoading(false);
		Toast.makeText(this, "File not found !", Toast.LENGTH_LONG).show();
	}

	private void createAudioDialog(final String filename){
		
		// Each dialog gets a new Clock and rebinds playBtn and stopBtn, so the handler always acts
		// on the most recently opened dialog.
		clock = new Clock(this);
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.audio_dialog_layout);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle("Audio Play");
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling, including a touch outside the dialog, stops playback in the shared
				// helper instance.
				AudioRecorderHelper.getInstance(AttachmentActivity.this).stopPlay();
			}
		});
		playBtn = (Button) dialog.findViewById(R.id.mp_audio_play_btn);
		stopBtn = (Button) dialog.findViewById(R.id.mp_audio_stop_btn);
		
		disableButton(stopBtn);
		filenameTextView = (TextView) dialog.findViewById(R.id.audio_filename_textview);
		filenameTextView.setText(filename);
		audioTimeTextView = (TextView) dialog.findViewById(R.id.audio_timer_textview);
		// Acts only on ACTION_UP and returns true for every event, which consumes the touch so no
		// separate click fires.
		playBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					disableButton(playBtn);
					enableButton(stopBtn);					
					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "asknlearn" + File.separator + filename;
					// The helper must be set up with the file path before playRecord is called;
					// the clock starts just before playback.
					AudioRecorderHelper.getInstance(AttachmentActivity.this).initSetup(filePath);
					clock.start();
					AudioRecorderHelper.getInstance(AttachmentActivity.this).playRecord();
				}
				return true;
			}
		});

		stopBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					disableButton(stopBtn);
					enableButton(playBtn);
					clock.stop();
					AudioRecorderHelper.getInstance(AttachmentActivity.this).stopPlay();
				}
				return true;
			}
		});

		dialog.show();
		// Handing over the handler lets the audio helper post messages that land in handleMessage.
		AudioRecorderHelper.getInstance(AttachmentActivity.this).setHandler(handler);
	}
	
	private void enableButton(Button btn){
		btn.setEnabled(true);
		// A disabled button is also shown pressed, and an enabled one is shown released.
		btn.setPressed(false);
	}
	
	private void disableButton(Button btn){
		btn.setEnabled(false);
		btn.setPressed(true);
	}
	
	private int getDrawableId(View view){
		int id;
		try{
			// A missing view or a null tag throws and yields 0, which is never a resource id, so
			// the click goes on to the download-or-open path.
			id = (Integer) view.findViewById(R.id.mobsub_imageview).getTag();
		}catch(NullPointerException e){
			id = 0;
		}
		return id;
	}

	/**
	 * Nothing to do when the clock starts; the button state is set by the touch listeners.
	 */
	@Override
	public void onClockStart() {
		
	}

	@Override
	public void onClockUpdate(String time) {
		// Forwards the time through the handler as what 2001, so the label is updated on the main
		// thread whatever thread the clock calls from.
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
}
