package garratia.anl.ThirdParty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImageView that loads its picture from a url on a background thread. The current picture stays
 * until the load ends; a failed load shows the fallback resource.
 */
public class SmartImageView extends ImageView {

	// the last url asked for; a late answer for an older url is dropped (recycled list rows)
	private String currentUrl;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url, final int fallbackResId) {
		currentUrl = url;
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					InputStream in = conn.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// bad url or IOException: fall back below
					bitmap = null;
				} finally {
					if (conn != null)
						conn.disconnect();
				}
				final Bitmap result = bitmap;
				// the main looper runs it even while the view is not attached
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (currentUrl == null ? url != null : !currentUrl.equals(url))
							return;
						if (result != null)
							setImageBitmap(result);
						else
							setImageResource(fallbackResId);
					}
				});
			}
		}.start();
	}
}
