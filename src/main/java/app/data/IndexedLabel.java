package app.data;

/**
 * An index paired with a display label.
 */
public class IndexedLabel {
	
	private int index;
	private String label;
	
	public IndexedLabel(int index, String label) {
		this.index = index;
		// A null label is stored as "", so getLabel never returns null.
		this.label = (label == null) ? "" : label;
	}

	public String getLabel() {
		return label;
	}
	
	public int getIndex() {
		return index;
	}

	public int getCount() {
		return index;
	}
	
}
