package garratia.anl.Objects;

/**
 * One item of the main menu.
 */
public class MenuRow {

	private String itemName;
	private int imageId;
	// unread count shown as a badge, null for none
	private String count;

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
