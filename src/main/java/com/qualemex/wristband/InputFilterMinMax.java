package com.qualemex.wristband;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Takes an edit only when the text it leaves is a number within [min, max]. Deletions always go
 * through, so a field can be emptied; the Update button's empty-field check catches that.
 */
public class InputFilterMinMax implements InputFilter {
	private final double min, max;

	public InputFilterMinMax(String min, String max) {
		this.min = Double.parseDouble(min);
		this.max = Double.parseDouble(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (start == end) return null;
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		try {
			double input = Double.parseDouble(result);
			if (input >= min && input <= max) return null;
		} catch (NumberFormatException e) {
		}
		return "";
	}
}
