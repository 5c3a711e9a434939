package garratia.anl.network;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * HTTP requests on a background thread. The reply body goes to onComplete, failures to the
 * matching exception callback; all callbacks run on that background thread.
 */
public class RestfulCall {

	public interface UpdateNotificationProgress {
		public void onUpdateNotiPro(int progress, String filename);
	}

	private static final int TIMEOUT = 30000;
	private static RestfulCall instance;

	private UpdateNotificationProgress listener;

	//The shared instance, for plain requests
	public static synchronized RestfulCall getInstance() {
		if (instance == null) {
			instance = new RestfulCall();
		}
		return instance;
	}

	//A new instance, so each upload can have its own progress listener
	public static RestfulCall getNewInstance() {
		return new RestfulCall();
	}

	public void setListener(UpdateNotificationProgress listener) {
		this.listener = listener;
	}

	//GET
	public void request(String url, RequestListener requestListener) {
		send(url, "GET", null, null, requestListener);
	}

	/**
	 * multipart/form-data request: every String in params is a form field, and file (if not null)
	 * is sent as the part "file" named filename + extension, with its progress reported. params is
	 * copied at once, since callers reuse the bundle for the next request.
	 */
	public void request(String url, Bundle params, String method, UploadFile file, RequestListener requestListener) {
		send(url, method.toUpperCase(Locale.US), params == null ? null : new Bundle(params), file, requestListener);
	}

	private void send(final String url, final String method, final Bundle params, final UploadFile file,
			final RequestListener requestListener) {
		new Thread() {

			@Override
			public void run() {
				String response;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setRequestMethod(method);
					if (!"GET".equals(method)) {
						writeMultipart(conn, params, file);
					}
					response = readResponse(conn);
				} catch (FileNotFoundException e) {
					requestListener.onFileNotFoundException(e, null);
					return;
				} catch (IOException e) {
					requestListener.onIOException(e, null);
					return;
				} catch (IllegalStateException e) {
					requestListener.onIllegalStateException(e, null);
					return;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				requestListener.onComplete(response, null);
			}
		}.start();
	}

	private void writeMultipart(HttpURLConnection conn, Bundle params, UploadFile file) throws IOException {
		String boundary = "----RestfulCall" + System.currentTimeMillis();
		StringBuilder head = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value instanceof String) {
					head.append("--").append(boundary).append("\r\n");
					head.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n");
					head.append(value).append("\r\n");
				}
			}
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			long fileLength = 0;
			if (file != null) {
				// opened first, so a missing file fails before anything is sent
				in = new FileInputStream(file.getPath());
				fileLength = file.getPath().length();
				head.append("--").append(boundary).append("\r\n");
				head.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
						.append(file.getFilename()).append(file.getExtType()).append("\"\r\n");
				head.append("Content-Type: application/octet-stream\r\n\r\n");
			}
			byte[] headBytes = head.toString().getBytes("UTF-8");
			byte[] tailBytes = ((file != null ? "\r\n" : "") + "--" + boundary + "--\r\n").getBytes("UTF-8");

			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);

			out = conn.getOutputStream();
			out.write(headBytes);
			if (in != null) {
				String name = file.getFilename();
				updateProgress(0, name);
				byte[] buffer = new byte[8192];
				long sent = 0;
				int lastPercent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					sent += n;
					int percent = (int) (sent * 100 / fileLength);
					if (percent != lastPercent) {
						lastPercent = percent;
						updateProgress(percent, name);
					}
				}
				if (lastPercent != 100) {
					updateProgress(100, name);
				}
			}
			out.write(tailBytes);
			out.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	private void updateProgress(int percent, String filename) {
		if (listener != null) {
			listener.onUpdateNotiPro(percent, filename);
		}
	}

	//The reply body as UTF-8; an error status throws (FileNotFoundException for 404)
	private String readResponse(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			return new String(body.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
