/*
 * Callback contract for a request: one method takes the response string, and the other three each
 * take one exception type, always together with a state object supplied alongside it.
 */
package garratia.anl.network;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface RequestListener
{
	public abstract void onComplete(final String response, Object state);

	public abstract void onIOException(final IOException e, Object state);

	public abstract void onFileNotFoundException(FileNotFoundException e, Object state);

	public abstract void onIllegalStateException(IllegalStateException e, Object state);
}
