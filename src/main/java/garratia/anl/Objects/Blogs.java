package garratia.anl.Objects;

/**
 * One blog of the blog list, filled by XMLParser.
 */
public class Blogs {

	private int blogID;
	private int type;
	// true when the blog belongs to the signed-in user
	private boolean isMe;
	private String title;
	private String userName;

	public int getBlogID() {
		return blogID;
	}

	public int getType() {
		return type;
	}

	public boolean isMe() {
		return isMe;
	}

	public String getTitle() {
		return title;
	}

	public String getUserName() {
		return userName;
	}
}
