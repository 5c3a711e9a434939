/*
 * Holds one lesson's fields, its permission numbers and its resources, and passes them between
 * components as a Parcel. Fields are written and read in one fixed order, with the two typed lists
 * last. Lessons fills it from the lessons reply or from the lesson table. setResStatus later
 * merges a separate status reply into the resources already held.
 */
package garratia.anl.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

import garratia.anl.Utility.XMLParser;

import java.util.ArrayList;

/**
 * A lesson or mobile project with its permissions and resources.
 */
public class Lesson implements Parcelable {

	private String lessonId;
	private String title;
	private String creatorName;
	private String creatorPUID;
	// "mobileproject" for a mobile project
	private String lessonMode;
	private String duration;
	// html
	private String description;
	/**
	 * Parceled, but Lessons neither parses it nor saves it to the lesson table, so lessons built
	 * there keep false unless setPreview is called.
	 */
	private boolean preview;
	/**
	 * Both lists start empty and have no setters, so callers add to the lists returned by the
	 * getters. The Parcel constructor relies on them being non-null for readTypedList.
	 */
	private ArrayList<Permission> permissions = new ArrayList<Permission>();
	private ArrayList<Resource> resources = new ArrayList<Resource>();

	public Lesson() {
	}

	protected Lesson(Parcel in) {
		lessonId = in.readString();
		title = in.readString();
		creatorName = in.readString();
		creatorPUID = in.readString();
		lessonMode = in.readString();
		duration = in.readString();
		description = in.readString();
		preview = in.readByte() != 0;
		in.readTypedList(permissions, Permission.CREATOR);
		in.readTypedList(resources, Resource.CREATOR);
	}

	public static final Parcelable.Creator<Lesson> CREATOR = new Parcelable.Creator<Lesson>() {
		@Override
		public Lesson createFromParcel(Parcel in) {
			return new Lesson(in);
		}

		@Override
		public Lesson[] newArray(int size) {
			return new Lesson[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(lessonId);
		dest.writeString(title);
		dest.writeString(creatorName);
		dest.writeString(creatorPUID);
		dest.writeString(lessonMode);
		dest.writeString(duration);
		dest.writeString(description);
		dest.writeByte((byte) (preview ? 1 : 0));
		dest.writeTypedList(permissions);
		dest.writeTypedList(resources);
	}

	/**
	 * Sets the status of each resource named in the lesson status reply,
	 * e.g. Resource id="101" submitted.
	 */
	public void setResStatus(String response) {
		// If XMLParser cannot parse the reply, the root is null and every status stays unchanged.
		Element root = XMLParser.getRoot(response);
		if (root == null) {
			return;
		}
		// Every child of the root is checked against every resource by its id attribute. A
		// resource named by no child keeps its old status, and if two children share an id the
		// later one wins. Example: a child with id 101 and text submitted sets status to submitted
		// on the resource whose id is 101.
		for (Element item : XMLParser.getChildren(root, null)) {
			for (Resource resource : resources) {
				if (item.getAttribute("id").equals(resource.getId())) {
					resource.setStatus(item.getTextContent());
				}
			}
		}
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

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorPUID() {
		return creatorPUID;
	}

	public void setCreatorPUID(String creatorPUID) {
		this.creatorPUID = creatorPUID;
	}

	public String getLessonMode() {
		return lessonMode;
	}

	public void setLessonMode(String lessonMode) {
		this.lessonMode = lessonMode;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public ArrayList<Permission> getPermissions() {
		return permissions;
	}

	public ArrayList<Resource> getResources() {
		return resources;
	}
}
