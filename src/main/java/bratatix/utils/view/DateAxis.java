package bratatix.utils.view;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.LongStream;

import javafx.scene.chart.Axis;

/**
 * A time axis for charts. Auto-ranging spans the data's dates (at least a second); the ticks read
 * HH:mm:ss, or the day and HH:mm when the range spans more than a day.
 */
public class DateAxis extends Axis<Date> {

	private static final long DAY = 24 * 3600 * 1000;
	private static final long[] STEPS = { 1000, 2000, 5000, 10000, 15000, 30000, 60000, 120000, 300000, 600000,
			900000, 1800000, 3600000, 7200000, 6 * 3600000, 12 * 3600000, DAY };

	/** The data's range and the shown range, in milliseconds. */
	private long dataMin = System.currentTimeMillis() - 60000, dataMax = dataMin + 60000;
	private long lower = dataMin, upper = dataMax;

	@Override
	public void invalidateRange(List<Date> data) {
		if (!data.isEmpty()) {
			dataMin = data.stream().mapToLong(Date::getTime).min().getAsLong();
			dataMax = Math.max(data.stream().mapToLong(Date::getTime).max().getAsLong(), dataMin + 1000);
		}
		super.invalidateRange(data);
	}

	@Override
	protected Object autoRange(double length) {
		return new long[] { dataMin, dataMax };
	}

	@Override
	protected void setRange(Object range, boolean animate) {
		lower = ((long[]) range)[0];
		upper = ((long[]) range)[1];
	}

	@Override
	protected Object getRange() {
		return new long[] { lower, upper };
	}

	@Override
	public double getZeroPosition() {
		return Double.NaN;
	}

	private double length() {
		return getSide().isHorizontal() ? getWidth() : getHeight();
	}

	@Override
	public double getDisplayPosition(Date value) {
		double position = (value.getTime() - lower) * length() / (upper - lower);
		return getSide().isHorizontal() ? position : length() - position;
	}

	@Override
	public Date getValueForDisplay(double position) {
		if (!getSide().isHorizontal()) {
			position = length() - position;
		}
		return new Date(lower + Math.round(position * (upper - lower) / length()));
	}

	@Override
	public boolean isValueOnAxis(Date value) {
		return value.getTime() >= lower && value.getTime() <= upper;
	}

	@Override
	public double toNumericValue(Date value) {
		return value.getTime();
	}

	@Override
	public Date toRealValue(double value) {
		return new Date((long) value);
	}

	/**
	 * Ticks at round times: the smallest step of STEPS (or whole days) that keeps them about 100
	 * pixels apart.
	 */
	@Override
	protected List<Date> calculateTickValues(double length, Object range) {
		long from = ((long[]) range)[0], to = ((long[]) range)[1];
		long least = (to - from) / Math.max(1, (int) (length / 100));
		long step = LongStream.of(STEPS).filter(s -> s >= least).findFirst().orElse((least / DAY + 1) * DAY);
		List<Date> ticks = new ArrayList<>();
		for (long t = (from + step - 1) / step * step; t <= to; t += step) {
			ticks.add(new Date(t));
		}
		return ticks;
	}

	@Override
	protected String getTickMarkLabel(Date value) {
		return new SimpleDateFormat(upper - lower > DAY ? "dd/MM HH:mm" : "HH:mm:ss").format(value);
	}
}
