/*
 * Default failure handling for request listeners: each of the three exception callbacks writes the
 * exception's text to the error log, ignores the state argument and does not rethrow, so a failed
 * request leaves no trace beyond that log line.
 */
package garratia.anl.network;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A RequestListener that only logs the failures, so callers write onComplete alone.
 */
public abstract class BaseRequestListener implements RequestListener {

	/**
	 * One tag shared by all three handlers, so every failure line can be filtered together.
	 */
	private static final String TAG = "BaseRequestListener";

	@Override
	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "IOException: " + e.toString());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "FileNotFoundException: " + e.toString());
	}

	@Override
	public void onIllegalStateException(IllegalStateException e, Object state) {
		Log.e(TAG, "IllegalStateException: " + e.toString());
	}
}
