/*
 * Builds a color scale for the integers from minV to maxV and looks colors up by value. The
 * constructor computes one six-digit hex RGB string per integer by interpolating between red at 0,
 * yellow at 0.5 and green at 1, so the lowest value maps to red and the highest to green.
 * getColorForValue clamps its argument into range and indexes the precomputed table.
 */
package bratatix.utils;

import java.util.ArrayList;

import javafx.scene.paint.Color;
import javafx.util.Pair;

public class GradientColorManager {
	/**
	 * One lower-case hex string per integer in range, indexed by value minus minValue.
	 */
	private String[] rgbHexColrs;
	private ArrayList<Pair<Float, Color>> percentColors;
	private int minValue;
	private int maxValue;

	public GradientColorManager(int minV, int maxV) {
		this.maxValue = maxV;
		this.minValue = minV;

		percentColors = new ArrayList<Pair<Float, Color>>();
		percentColors.add(new Pair<Float, Color>(0f, Color.RED));
		percentColors.add(new Pair<Float, Color>(0.5f, Color.YELLOW));
		percentColors.add(new Pair<Float, Color>(1f, Color.GREEN));

		// If maxV is below minV, the size is zero or negative, and a negative size makes the
		// allocation throw.
		int totalColors = maxV - minV + 1;
		rgbHexColrs = new String[totalColors];
        Pair<Float,Color> lower;
        Pair<Float,Color> upper;
		for (int p = 0; p < totalColors; p++) {
			

            // The slot stored below is k = totalColors-1-p, which gets pct = k/(totalColors-1)
            // (0 when there is one slot). For minV=0 and maxV=4 that gives 0, 0.25, 0.5, 0.75, 1.
            float pct = (float)(maxV - minV - p) / Math.max(totalColors - 1, 1);
            System.out.println(pct);
            
            // The search starts at 1 so lower is at least entry 0. pct is at most 1, so the
            // loop ends.
            int i=1;
            boolean found=false;
            while (!found) {
                if (pct <= percentColors.get(i).getKey()) {
                    found=true;
                } else {
                    i++;
                }
            }
            
		
                    lower = percentColors.get(i - 1);
                    upper = percentColors.get(i);
            

            // For pct 0.25, stops 0 and 0.5 are chosen, rangePct is 0.5, and red 255, green 127,
            // blue 0 give "ff7f00".
            float range = upper.getKey() - lower.getKey();
            float rangePct = (pct - lower.getKey()) / range;
            float pctLower = 1 - rangePct;
            float pctUpper = rangePct;
            int red = (int) ((lower.getValue().getRed() * pctLower + upper.getValue().getRed() * pctUpper)*255);
            int green = (int) ((lower.getValue().getGreen() * pctLower + upper.getValue().getGreen() * pctUpper)*255);
            int blue = (int) ((lower.getValue().getBlue() * pctLower + upper.getValue().getBlue() * pctUpper)*255);
           rgbHexColrs[totalColors-1-p] = intToHexStr(red)+intToHexStr(green)+intToHexStr(blue);
		}
	}

	/**
	 * Pads to two digits with a leading zero, so 7 gives "07" and 255 gives "ff".
	 */
	public static String intToHexStr(int i) {
		return String.format("%2s", Integer.toHexString(i)).replace(' ', '0');
	}

	public String getColorForValue(int value) {
		// With range 0 to 4, a value of 9 reads slot 4 and a value of -3 reads slot 0.
		value = (value > maxValue ? maxValue : value < minValue ? minValue : value);
		return rgbHexColrs[value - minValue];
	}
}
