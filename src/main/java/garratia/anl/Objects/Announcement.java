/*
 * Holds one announcement's text fields, read flag, attachment count and attachment list, and
 * carries them between Android components as a Parcel. writeToParcel and the Parcel constructor
 * handle the fields in the same order, because a Parcel stores no field names. The typed
 * attachment list goes last and is rebuilt through MSGAttachmentMobile.CREATOR.
 */
package garratia.anl.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An announcement of the list, with its attachments.
 */
public class Announcement implements Parcelable {

	private String id;
	private String title;
	private String author;
	// relative to the portal host
	private String authorPhotoUrl;
	private boolean read;
	/**
	 * Set on its own by callers; nothing in this class derives it from the attachments list.
	 */
	private int attachCount;
	/**
	 * Starts empty rather than null so the Parcel constructor can fill it with readTypedList.
	 * getAttachments returns this same list and not a copy, and setAttachments replaces it.
	 */
	private ArrayList<MSGAttachmentMobile> attachments = new ArrayList<MSGAttachmentMobile>();

	public Announcement() {
	}

	protected Announcement(Parcel in) {
		id = in.readString();
		title = in.readString();
		author = in.readString();
		authorPhotoUrl = in.readString();
		// The boolean travels as one byte: writeToParcel writes 1 for true and 0 for false, and
		// any non-zero byte reads back as true.
		read = in.readByte() != 0;
		attachCount = in.readInt();
		in.readTypedList(attachments, MSGAttachmentMobile.CREATOR);
	}

	public static final Parcelable.Creator<Announcement> CREATOR = new Parcelable.Creator<Announcement>() {
		@Override
		public Announcement createFromParcel(Parcel in) {
			return new Announcement(in);
		}

		@Override
		public Announcement[] newArray(int size) {
			return new Announcement[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(authorPhotoUrl);
		dest.writeByte((byte) (read ? 1 : 0));
		dest.writeInt(attachCount);
		dest.writeTypedList(attachments);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorPhotoUrl() {
		return authorPhotoUrl;
	}

	public void setAuthorPhotoUrl(String authorPhotoUrl) {
		this.authorPhotoUrl = authorPhotoUrl;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getAttachCount() {
		return attachCount;
	}

	public void setAttachCount(int attachCount) {
		this.attachCount = attachCount;
	}

	public ArrayList<MSGAttachmentMobile> getAttachments() {
		return attachments;
	}

	public void setAttachments(ArrayList<MSGAttachmentMobile> attachments) {
		this.attachments = attachments;
	}
}
