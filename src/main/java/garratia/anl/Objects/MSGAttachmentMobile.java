/*
 * Holds one announcement attachment's name, url and type plus three download-progress flags, and
 * carries them through a Parcel so an attachment list can travel inside an Announcement. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them. Adding a
 * field means changing both methods in step.
 */
package garratia.anl.Objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file attached to an announcement, with its download state.
 */
public class MSGAttachmentMobile implements Parcelable {

	private String fileName;
	private String url;
	private String attachType;
	/**
	 * Callers set the three flags independently; the class does not stop downLoading and
	 * downLoaded from being true together.
	 */
	private boolean downLoaded;
	private boolean downLoading;
	private boolean completed;

	public MSGAttachmentMobile() {
	}

	protected MSGAttachmentMobile(Parcel in) {
		fileName = in.readString();
		url = in.readString();
		attachType = in.readString();
		// Each flag is one byte: 1 for true and 0 for false when written, and any non-zero byte
		// reads back as true.
		downLoaded = in.readByte() != 0;
		downLoading = in.readByte() != 0;
		completed = in.readByte() != 0;
	}

	public static final Parcelable.Creator<MSGAttachmentMobile> CREATOR = new Parcelable.Creator<MSGAttachmentMobile>() {
		@Override
		public MSGAttachmentMobile createFromParcel(Parcel in) {
			return new MSGAttachmentMobile(in);
		}

		@Override
		public MSGAttachmentMobile[] newArray(int size) {
			return new MSGAttachmentMobile[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(url);
		dest.writeString(attachType);
		dest.writeByte((byte) (downLoaded ? 1 : 0));
		dest.writeByte((byte) (downLoading ? 1 : 0));
		dest.writeByte((byte) (completed ? 1 : 0));
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAttachType() {
		return attachType;
	}

	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}

	public boolean isDownLoaded() {
		return downLoaded;
	}

	public void setDownLoaded(boolean downLoaded) {
		this.downLoaded = downLoaded;
	}

	public boolean isDownLoading() {
		return downLoading;
	}

	public void setDownLoading(boolean downLoading) {
		this.downLoading = downLoading;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
