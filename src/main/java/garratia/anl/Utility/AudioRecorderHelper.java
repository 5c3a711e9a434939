package garratia.anl.Utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * One recorder and one player shared by the whole app. When playback completes, message 2003 is
 * sent to the handler set last.
 */
public class AudioRecorderHelper {

	private static final String TAG = "AudioRecorderHelper";
	private static AudioRecorderHelper instance;

	private Handler handler;
	private MediaRecorder recorder;
	private MediaPlayer player;
	private File audioFile;
	// the file playRecord plays: set by initSetup, or the last recording
	private String playPath;

	private AudioRecorderHelper() {
	}

	public static synchronized AudioRecorderHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AudioRecorderHelper();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	//Sets the file to play
	public void initSetup(String path) {
		playPath = path;
	}

	public void playRecord() {
		stopPlay();
		if (playPath == null) {
			return;
		}
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlay();
				if (handler != null) {
					handler.sendEmptyMessage(2003);
				}
			}
		});
		try {
			player.setDataSource(playPath);
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(TAG, "playRecord: " + e.toString());
		} catch (IllegalStateException e) {
			Log.e(TAG, "playRecord: " + e.toString());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "playRecord: " + e.toString());
		}
	}

	public void stopPlay() {
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "stopPlay: " + e.toString());
			}
			player.release();
			player = null;
		}
	}

	/**
	 * Records from the microphone into a new file in the app folder. The file is created first,
	 * so getAudioFile returns an existing file right away.
	 */
	public void startRecording() {
		stopRecording();
		stopPlay();
		audioFile = new File(Utils.getAPPFileDirPath(), "audio_" + System.currentTimeMillis() + ".3gp");
		playPath = audioFile.getAbsolutePath();
		recorder = new MediaRecorder();
		try {
			audioFile.createNewFile();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(audioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e(TAG, "startRecording: " + e.toString());
		} catch (IllegalStateException e) {
			Log.e(TAG, "startRecording: " + e.toString());
		}
	}

	public void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// also thrown when stop comes right after start, before any audio was taken
				Log.e(TAG, "stopRecording: " + e.toString());
			}
			recorder.release();
			recorder = null;
		}
	}

	public File getAudioFile() {
		return audioFile;
	}

	//Releases recorder and player and forgets the handler
	public void clear() {
		stopRecording();
		stopPlay();
		handler = null;
	}
}
