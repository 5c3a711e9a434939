/*
 * Shows a dialog for recording or playing back an audio clip, with an optional HTML description
 * above three touch-driven buttons (play, record, stop) and a running time label. getInstance
 * packs the title, file path and description into the arguments that onCreateDialog and onTouch
 * read back. A non-null file path opens the dialog in play mode; otherwise the user records, and
 * Done hands the new file to the hosting MPMediaUploadActivity. The AudioRecorderHelper and Clock
 * are shared by the touch handler, the message handler and onDismiss, and the buttons' enabled
 * flags decide which action a touch may start next.
 */
package garratia.anl.Fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import garratia.anl.Utility.AudioRecorderHelper;
import garratia.anl.Utility.Clock;
import garratia.anl.Utility.Utils;
import garratia.anl.wizlearnapp.MPMediaUploadActivity;
import garratia.anl.wizlearnapp.R;

/*---  Audio fragment which will be show as dialog ---*/
public class AudioDialog extends DialogFragment implements View.OnTouchListener {

	/**
	 * Stores the three strings under the keys "title", "filepath" and "desc"; a null filepath
	 * means there is no existing clip, so the dialog opens ready to record.
	 */
	public static AudioDialog getInstance(String title, String filepath,
			String desc) {
		AudioDialog dialog = new AudioDialog();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("filepath", filepath);
		bundle.putString("desc", desc);
		dialog.setArguments(bundle);
		return dialog;
	}

	private Button playBtn;
	private Button stopBtn;
	private Button recordBtn;
	private TextView timeTextView;

	/**
	 * True while the dialog shows an existing clip; a record touch clears it, so Done only
	 * delivers a file made in this dialog.
	 */
	private boolean isPlayMode;
	/**
	 * Created lazily on the first play or record touch and given this fragment's handler; it stays
	 * null if neither button is used.
	 */
	private AudioRecorderHelper audioHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here so that onTouch, the handler and onDismiss all find it ready.
		clock = new Clock(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View root = inflater.inflate(R.layout.media_audio_dialog_layout, null);

		playBtn = (Button) root.findViewById(R.id.media_audio_play_btn);
		playBtn.setOnTouchListener(this);
		// Starting state without a file: play and stop are greyed out and only record responds.
		disableButton(playBtn);

		recordBtn = (Button) root.findViewById(R.id.media_audio_record_btn);
		recordBtn.setOnTouchListener(this);

		stopBtn = (Button) root.findViewById(R.id.media_audio_stop_btn);
		stopBtn.setOnTouchListener(this);
		disableButton(stopBtn);

		timeTextView = (TextView) root
				.findViewById(R.id.media_audio_recorder_timer_textview);

		// Web content
		WebView audioWV = (WebView) root.findViewById(R.id.audio_wv);// WebView
		WebSettings webSettings = audioWV.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 设置适应屏幕
		audioWV.getSettings().setSupportZoom(true);
		audioWV.getSettings().setBuiltInZoomControls(true);
		audioWV.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		audioWV.setWebChromeClient(new WebChromeClient());

		String desc = getArguments().getString("desc");
		// The description is rendered as HTML with no base URL; a blank one hides the web view
		// entirely.
		if (!Utils.isBlank(desc))
			audioWV.loadDataWithBaseURL(null, desc, "text/html", "UTF-8", null);
		else
			audioWV.setVisibility(View.GONE);

		if (getArguments().getString("filepath") != null)
			setPlayMode();

		return new AlertDialog.Builder(ctw)
				.setTitle(getArguments().getString("title")).setView(root)

				.setPositiveButton("Done",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Passes the file on only when a recording was started here; with
								// an existing clip or no helper, Done just closes. The host must
								// be an MPMediaUploadActivity or the cast fails.
								if (audioHelper != null && !isPlayMode)
									((MPMediaUploadActivity) getActivity())
											.setAudio(audioHelper
													.getAudioFile());
							}
						}).setNegativeButton("Cancel", null).create();
	}

	/**
	 * Leaves only play active; record stays locked until stop re-enables it.
	 */
	public void setPlayMode() {
		disableButton(recordBtn);
		enableButton(playBtn);
		disableButton(stopBtn);
		isPlayMode = true;
	}

	/**
	 * Stops the clock and any recording so nothing keeps running after the dialog closes.
	 */
	public void onDismiss(DialogInterface dialog) {
		disableButton(recordBtn);
		enableButton(stopBtn);
		disableButton(playBtn);
		if (clock != null)
			clock.stop();
		if (audioHelper != null)
			audioHelper.stopRecording();
		super.onDismiss(dialog);
	}

	/**
	 * Marks the button usable and swaps in its normal background; the swap is skipped when
	 * isDetached() is true, and other ids get no background change.
	 */
	private void enableButton(Button btn) {

		btn.setEnabled(true);
		btn.setPressed(false);
		if (!isDetached())
			switch (btn.getId()) {
			case R.id.media_audio_record_btn:
				btn.setBackground(getResources().getDrawable(
						R.drawable.audio_record_nor));
				break;
			case R.id.media_audio_stop_btn:
				btn.setBackground(getResources().getDrawable(
						R.drawable.audio_stop_nor));
				break;
			case R.id.media_audio_play_btn:
				btn.setBackground(getResources().getDrawable(
						R.drawable.audio_play_nor));
				break;
			}

	}

	/**
	 * Mirror of enableButton: disables the button, holds it pressed and shows its pressed
	 * background.
	 */
	private void disableButton(Button btn) {
		btn.setEnabled(false);
		btn.setPressed(true);

		if (!isDetached())
			switch (btn.getId()) {
			case R.id.media_audio_record_btn:
				btn.setBackground(getResources().getDrawable(
						R.drawable.audio_record_press));
				break;
			case R.id.media_audio_stop_btn:
				btn.setBackground(getResources().getDrawable(
						R.drawable.audio_stop_press));
				break;
			case R.id.media_audio_play_btn:
				btn.setBackground(getResources().getDrawable(
						R.drawable.audio_play_press));
				break;
			}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			switch (v.getId()) {
			case R.id.media_audio_play_btn:
				if (playBtn.isEnabled()) {
					disableButton(recordBtn);
					enableButton(stopBtn);
					disableButton(playBtn);
					playBtn.setPressed(true);

					// With an existing clip, the helper is pointed at that path before each
					// playback; the handler is attached once, when the helper is first created.
					if (getArguments().getString("filepath") != null) {
						if (audioHelper == null) {
							audioHelper = AudioRecorderHelper
									.getInstance(getActivity());
							audioHelper.setHandler(handler);
						}
						audioHelper.initSetup(getArguments().getString(
								"filepath"));
					}
					audioHelper.playRecord();
					clock.start();
				}
				break;

			case R.id.media_audio_record_btn:
				if (recordBtn.isEnabled()) {
					if (audioHelper == null) {
						audioHelper = AudioRecorderHelper
								.getInstance(getActivity());
						audioHelper.setHandler(handler);
					}
					// Without an SD card a toast is shown, and the buttons, clock and mode stay
					// unchanged.
					if (!Utils.isSDExist())
						Toast.makeText(getActivity(),
								"Sorry, no SD card found", Toast.LENGTH_LONG)
								.show();
					else {
						isPlayMode = false;

						disableButton(recordBtn);
						enableButton(stopBtn);
						disableButton(playBtn);

						clock.start();
						audioHelper.startRecording();
					}
				}
				break;
			case R.id.media_audio_stop_btn:
				// Returns to the idle layout with play and record enabled, then halts the clock
				// and the recording.
				if (stopBtn.isEnabled()) {
					enableButton(playBtn);
					enableButton(recordBtn);
					disableButton(stopBtn);
					clock.stop();
					audioHelper.stopRecording();
				}
				break;

			}
		}
		return true;
	}

	// ---------------------- Clock --------------------------------//
	private Clock clock;

	/**
	 * Bound to the looper of the thread that constructs the fragment, so onClockUpdate may post
	 * from another thread and the label still updates on that looper.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2001:
				timeTextView.setText("Time: " + msg.getData().getString("time"));
				break;
			// Resets to idle the same way the stop button does, but without calling stopRecording.
			case 2003:
				clock.stop();
				enableButton(playBtn);
				enableButton(recordBtn);
				disableButton(stopBtn);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Wraps the time in a 2001 message so that the label change runs on the handler's thread.
	 */
	public void onClockUpdate(String time) {
		Bundle bundle = new Bundle();
		bundle.putString("time", time);
		Message msg = handler.obtainMessage();
		msg.what = 2001;
		msg.setData(bundle);
		msg.sendToTarget();
	}

}
