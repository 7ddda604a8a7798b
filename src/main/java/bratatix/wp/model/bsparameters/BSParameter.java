/*
 * Describes one base station parameter with fixed bounds and a value that may be null while
 * unknown. validateValue is a separate check, since setValue stores whatever it is given.
 */
package bratatix.wp.model.bsparameters;

/**
 * A base station parameter: a long value within min..max, null while unknown.
 */
public class BSParameter {

	private final int idx;
	private final String name;
	private final String description;
	private final String category;
	private final long min;
	private final long max;
	private Long value;

	public BSParameter(int idx, String name, String description, String category, long min, long max, Long value) {
		this.idx = idx;
		this.name = name;
		this.description = description;
		this.category = category;
		this.min = min;
		this.max = max;
		this.value = value;
	}

	/**
	 * Copies every field, so a later setValue on the copy leaves the original's value as it was.
	 */
	public BSParameter(BSParameter other) {
		this(other.idx, other.name, other.description, other.category, other.min, other.max, other.value);
	}

	public boolean validateValue(Long value) {
		// Both bounds are inclusive: with min 0 and max 10, 10 passes and 11 fails. Null always
		// fails.
		return value != null && value >= min && value <= max;
	}

	public int getIdx() { return idx; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getCategory() { return category; }
	public String getMinStr() { return Long.toString(min); }
	public String getMaxStr() { return Long.toString(max); }
	public Long getValue() { return value; }
	public void setValue(Long value) { this.value = value; }

	public String getValueString() {
		return value != null ? value.toString() : "-";
	}
}
