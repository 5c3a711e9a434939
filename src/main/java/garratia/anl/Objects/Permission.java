/*
 * Wraps one lesson permission number so a Lesson's permission list can be parceled with
 * writeTypedList and rebuilt through CREATOR.
 */
package garratia.anl.Objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A permission number of a lesson (7, 135 and 4 mean preview).
 */
public class Permission implements Parcelable {

	/**
	 * Lessons fills it from the trimmed text of a Permission element, or from the num column of
	 * the permission table.
	 */
	private int permissionNum;

	public Permission() {
	}

	protected Permission(Parcel in) {
		permissionNum = in.readInt();
	}

	public static final Parcelable.Creator<Permission> CREATOR = new Parcelable.Creator<Permission>() {
		@Override
		public Permission createFromParcel(Parcel in) {
			return new Permission(in);
		}

		@Override
		public Permission[] newArray(int size) {
			return new Permission[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(permissionNum);
	}

	public int getPermissionNum() {
		return permissionNum;
	}

	public void setPermissionNum(int permissionNum) {
		this.permissionNum = permissionNum;
	}
}
