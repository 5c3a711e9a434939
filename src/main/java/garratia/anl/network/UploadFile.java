package garratia.anl.network;

import android.graphics.Bitmap;

import java.io.File;

/**
 * One file to upload: the file itself, its name without extension, the extension with its dot,
 * the media and homework types, a preview bitmap and whether it has been uploaded.
 */
public class UploadFile {

	private File path;
	private String filename;
	private String fileType;
	private String extType;
	private String hwType;
	private Bitmap bitmap;
	private boolean done;

	public File getPath() {
		return path;
	}

	public void setPath(File path) {
		this.path = path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getExtType() {
		return extType;
	}

	public void setExtType(String extType) {
		this.extType = extType;
	}

	public String getHwType() {
		return hwType;
	}

	public void setHwType(String hwType) {
		this.hwType = hwType;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
