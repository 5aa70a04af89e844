package app.data;

/**
 * A count paired with a display label.
 */
public class IndexedLabel {
	
	private int count;
	private String label;
	
	public IndexedLabel(int count, String label) {
		this.count = count;
		// A null label is stored as "", so getLabel never returns null.
		this.label = (label == null) ? "" : label;
	}

	public String getLabel() {
		return label;
	}
	
	public int getCount() {
		return count;
	}
	
}
