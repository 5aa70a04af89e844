/*
 * A serializable bean whose fields each have a getter and setter with no checks, so a receiver
 * gets exactly what the sender set. Unset fields keep Java defaults: null key, text and type,
 * false complete, and zero max and value.
 */
package app.progress;

import java.io.Serializable;

/**
 * One progress update, sent as the "ProgressVO" extra of a PROGRESS broadcast.
 */
public class ProgressKeys implements Serializable {

	public enum ProgressType {
		WARNING,
		PROGRESS_INDETERMINATE,
		PROGRESS_PERCENTAGE
	}

	/**
	 * Neither key nor text is checked, and both stay null until set.
	 */
	private String key;
	private String text;
	private ProgressType type;
	private boolean complete;
	/**
	 * max and value are stored unchecked, so nothing here keeps value between zero and max.
	 */
	private int max;
	private int value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ProgressType getType() {
		return type;
	}

	public void setType(ProgressType type) {
		this.type = type;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
