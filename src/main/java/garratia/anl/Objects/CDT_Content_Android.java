package garratia.anl.Objects;

/**
 * One content item (or sub item), filled by XMLParser.
 */
public class CDT_Content_Android {

	private String ID;
	private String title;
	private String url;
	private String type;
	private String description;

	public String getID() {
		return ID;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}
}
