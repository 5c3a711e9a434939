/*
 * Holds one staff member's nine contact and placement strings and carries them through a Parcel.
 * writeToParcel and the Parcel constructor handle the fields in the same fixed order, from
 * userName first to office last. A Parcel stores no names, so reordering one side alone would
 * shift every later value into the wrong field. Any field may be null, since writeString and
 * readString carry null through.
 */
package garratia.anl.Objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A staff member of the staff directory, filled by XMLParser or from the contact table.
 */
public class PPUserProfile implements Parcelable {

	private String userName;
	private String groupName;
	private String email;
	private String telephone;
	/**
	 * Kept as the id string only; this class does not resolve it to a department name.
	 */
	private String departmentId;
	private String photoUrl;
	private String mobile;
	private String position;
	private String office;

	public PPUserProfile() {
	}

	/**
	 * Example of the order rule: if email and telephone were swapped only here, a profile's phone
	 * number would come back as its email and the email as its phone number.
	 */
	protected PPUserProfile(Parcel in) {
		userName = in.readString();
		groupName = in.readString();
		email = in.readString();
		telephone = in.readString();
		departmentId = in.readString();
		photoUrl = in.readString();
		mobile = in.readString();
		position = in.readString();
		office = in.readString();
	}

	public static final Parcelable.Creator<PPUserProfile> CREATOR = new Parcelable.Creator<PPUserProfile>() {
		@Override
		public PPUserProfile createFromParcel(Parcel in) {
			return new PPUserProfile(in);
		}

		@Override
		public PPUserProfile[] newArray(int size) {
			return new PPUserProfile[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		dest.writeString(groupName);
		dest.writeString(email);
		dest.writeString(telephone);
		dest.writeString(departmentId);
		dest.writeString(photoUrl);
		dest.writeString(mobile);
		dest.writeString(position);
		dest.writeString(office);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getOffice() {
		return office;
	}

	public void setOffice(String office) {
		this.office = office;
	}
}
