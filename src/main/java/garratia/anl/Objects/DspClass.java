package garratia.anl.Objects;

/**
 * A class of a level in the discipline picker.
 */
public class DspClass {

	private String childPUID;
	private String name;

	public String getChildPUID() {
		return childPUID;
	}

	public void setChildPUID(String childPUID) {
		this.childPUID = childPUID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
