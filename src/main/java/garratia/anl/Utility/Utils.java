package garratia.anl.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the activities: network state, preferences, the app folder on external
 * storage, file names and bitmaps.
 */
public class Utils {

	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	//Today as "yyyyMMdd"
	public static String getYYYYMMDD() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	//The role saved at login, "0" if none
	public static String getRole(Context context) {
		SharedPreferences sp = context.getSharedPreferences("wizlearn_preference", Context.MODE_PRIVATE);
		return sp.getString("role", "0");
	}

	//The versionCode of the installed app
	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return info.versionCode;
	}

	/**
	 * The app folder on external storage, ending with "/". It is created if missing.
	 */
	public static String getAPPFileDirPath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/asknlearn/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	public static boolean isSDExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The part after the last '/', or null when there is none.
	 */
	public static String getFilename(String urlOrPath) {
		if (urlOrPath == null) {
			return null;
		}
		int slash = urlOrPath.lastIndexOf('/');
		if (slash < 0 || slash == urlOrPath.length() - 1) {
			return null;
		}
		return urlOrPath.substring(slash + 1);
	}

	/**
	 * The extension without the dot, or "" when there is none.
	 */
	public static String getFileExt(String name) {
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot < name.lastIndexOf('/')) {
			return "";
		}
		return name.substring(dot + 1);
	}

	//"/a/b/photo.jpg" gives "photo"
	public static String getFilenameWithoutExt(String path) {
		if (path == null) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	//Whether the file is in the app folder
	public static boolean isFileExist(String name) {
		if (name == null) {
			return false;
		}
		return new File(getAPPFileDirPath() + name).exists();
	}

	//Whether the file of this url was downloaded to the app folder
	public static boolean isDownloadResource(String url) {
		return isFileExist(getFilename(url));
	}

	/**
	 * Shows a long toast on the activity's UI thread, so it can be called from any thread.
	 */
	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	//A preview sized bitmap of a photo file
	public static Bitmap getPhotoBtm(String path) {
		return decodeSampledBitmapFromResource(path, 320, 480);
	}

	/**
	 * Decodes the file scaled down by a power of two so it is still at least reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Rotates by the EXIF orientation (90, 180 or 270); any other value returns the bitmap as is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
		int degrees;
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		default:
			return bitmap;
		}
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	//Thumbnail of a video file uri
	public static Bitmap getVideoBtm(Uri uri) {
		return ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * Turns a content:// media uri into a file uri of the same file, or null when not found.
	 */
	public static Uri convertContentUri2SDCardUri(Context context, Uri contentUri) {
		Cursor cursor = context.getContentResolver().query(contentUri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = null;
		try {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} finally {
			cursor.close();
		}
		return path == null ? null : Uri.fromFile(new File(path));
	}

	//"yyyy-MM-dd HH:mm"
	public static String DateConvertor(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}
}
