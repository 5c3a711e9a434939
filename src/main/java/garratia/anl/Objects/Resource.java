/*
 * Holds one lesson resource: its ids, title, url, type codes, description, a server status and
 * three flags, carried through a Parcel in a fixed field order. Lessons fills the stored fields
 * from the lessons reply or the resource table. Lesson.setResStatus fills status from a separate
 * reply. getUploadedTypes reads a homework reply without touching the object's own fields.
 */
package garratia.anl.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

import garratia.anl.Utility.XMLParser;

/**
 * A resource of a lesson: file, web page, quiz, homework...
 */
public class Resource implements Parcelable {

	private String id;
	/**
	 * Copied from the owning lesson when the resource is built, so a resource passed on alone
	 * still names its lesson.
	 */
	private String lessonId;
	private String title;
	private String url;
	private String type;
	private String resourceTypeID;
	private String learnObjectRefID;
	private String description;
	// from the lesson status reply, e.g. "submitted" or "viewed"
	private String status;
	// the file may be downloaded
	private boolean download;
	/**
	 * downloading and completed come neither from the lessons reply nor from the resource table,
	 * so they start false and change only through their setters.
	 */
	private boolean downloading;
	private boolean completed;

	public Resource() {
	}

	protected Resource(Parcel in) {
		id = in.readString();
		lessonId = in.readString();
		title = in.readString();
		url = in.readString();
		type = in.readString();
		resourceTypeID = in.readString();
		learnObjectRefID = in.readString();
		description = in.readString();
		// Status sits between the strings and the flags in both directions. It is parceled even
		// though the resource table does not hold it.
		status = in.readString();
		download = in.readByte() != 0;
		downloading = in.readByte() != 0;
		completed = in.readByte() != 0;
	}

	public static final Parcelable.Creator<Resource> CREATOR = new Parcelable.Creator<Resource>() {
		@Override
		public Resource createFromParcel(Parcel in) {
			return new Resource(in);
		}

		@Override
		public Resource[] newArray(int size) {
			return new Resource[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(lessonId);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(type);
		dest.writeString(resourceTypeID);
		dest.writeString(learnObjectRefID);
		dest.writeString(description);
		dest.writeString(status);
		dest.writeByte((byte) (download ? 1 : 0));
		dest.writeByte((byte) (downloading ? 1 : 0));
		dest.writeByte((byte) (completed ? 1 : 0));
	}

	/**
	 * Reads the homework type reply (Homework with Types and MaxCount).
	 * @return {types, max count}, "" for a missing one
	 */
	public String[] getUploadedTypes(String response) {
		// Both start null, so a failed parse falls through to the blank defaults below.
		String types = null;
		String max = null;
		Element root = XMLParser.getRoot(response);
		if (root != null) {
			types = XMLParser.getChildText(root, "Types");
			max = XMLParser.getChildText(root, "MaxCount");
		}
		// The result always has two entries and neither is null, so callers can index both slots
		// and call string methods without checks. MaxCount is returned as text and is not parsed
		// here.
		return new String[] { types == null ? "" : types, max == null ? "" : max };
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLessonId() {
		return lessonId;
	}

	public void setLessonId(String lessonId) {
		this.lessonId = lessonId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResourceTypeID() {
		return resourceTypeID;
	}

	public void setResourceTypeID(String resourceTypeID) {
		this.resourceTypeID = resourceTypeID;
	}

	public String getLearnObjectRefID() {
		return learnObjectRefID;
	}

	public void setLearnObjectRefID(String learnObjectRefID) {
		this.learnObjectRefID = learnObjectRefID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setIsDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
