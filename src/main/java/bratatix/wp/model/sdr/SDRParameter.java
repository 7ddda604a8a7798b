package bratatix.wp.model.sdr;

/**
 * An SDR parameter: a value within min..max, held as a double; subclasses set how text is
 * parsed and shown.
 */
public abstract class SDRParameter {

	private final int id;
	private final String name;
	private final String description;
	private final String category;
	private double value;
	private final double defaultValue;
	private final double max;
	private final double min;
	private final double step;

	protected SDRParameter(int id, String name, String description, String category, double value,
			double defaultValue, double max, double min, double step) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.category = category;
		this.value = value;
		this.defaultValue = defaultValue;
		this.max = max;
		this.min = min;
		this.step = step;
	}

	/**
	 * Throws NumberFormatException on text that is not a value of this type.
	 */
	public abstract double parse(String text);

	protected abstract String format(double v);

	/**
	 * True if the text parses and lies within min..max.
	 */
	public boolean validateValue(String text) {
		try {
			double v = parse(text);
			return v >= min && v <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getCategory() { return category; }
	public double getValue() { return value; }
	public void setValue(double value) { this.value = value; }
	public double getDefaultValue() { return defaultValue; }
	public double getStep() { return step; }
	public String getValueString() { return format(value); }
	public String getMinStr() { return format(min); }
	public String getMaxStr() { return format(max); }
}
