/*
 * Runs one download on its own thread once started, streaming the response body into a file in 4
 * KB chunks. Progress, completion and failure are posted to the main looper, so listener methods
 * run on the UI thread and get back the constructor's position, which tells a list which row they
 * are for.
 */
package garratia.anl.Utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into the app folder under its file name. The listener is called on the UI
 * thread with the percent done, then completed or failed. A failed download leaves no file.
 */
public class DownloadingHelper extends Thread {

	public interface DownloadingListener {
		public void onDownloading(int percent, int position);

		public void onDownloadCompleted(int position);

		public void onDownloadFailed(int position);
	}

	private static final String TAG = "DownloadingHelper";

	private DownloadingListener listener;
	private String url;
	private int position;
	/**
	 * Bound to the main looper rather than the constructing thread's, so the helper can be created
	 * on any thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public DownloadingHelper(DownloadingListener listener, String url, int position) {
		this.listener = listener;
		this.url = url;
		this.position = position;
	}

	@Override
	public void run() {
		File file = new File(Utils.getAPPFileDirPath() + Utils.getFilename(url));
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Thrown so a bad status takes the same path as a network failure: file deleted,
				// onDownloadFailed posted.
				throw new IOException("HTTP " + code);
			}
			// -1 when the server sends no length; then nothing is posted until the final 100.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);

			byte[] buffer = new byte[4096];
			long done = 0;
			int lastPercent = -1;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				// 100 is sent once, after the file is closed
				if (total > 0) {
					// Example: total 10000, done 4096 gives 40; 8192 gives 81; 10000 gives 100,
					// which is skipped here.
					int percent = (int) (done * 100 / total);
					if (percent != lastPercent && percent < 100) {
						lastPercent = percent;
						postProgress(percent);
					}
				}
			}
			out.close();
			// Nulled so the finally block does not close it again.
			out = null;
			postProgress(100);
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onDownloadCompleted(position);
				}
			});
		} catch (IOException e) {
			Log.e(TAG, url + ": " + e.toString());
			// Closed before delete so the partly written file is no longer held open.
			close(out);
			out = null;
			file.delete();
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.onDownloadFailed(position);
				}
			});
		} finally {
			close(in);
			close(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void postProgress(final int percent) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				listener.onDownloading(percent, position);
			}
		});
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(TAG, "close: " + e.toString());
			}
		}
	}
}
