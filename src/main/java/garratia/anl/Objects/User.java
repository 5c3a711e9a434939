package garratia.anl.Objects;

/**
 * Display name and photo of the signed-in user.
 */
public class User {

	private String userName;
	private String userAvatar;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}
}
