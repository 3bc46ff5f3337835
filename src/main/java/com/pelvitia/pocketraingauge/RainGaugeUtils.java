package com.pelvitia.pocketraingauge;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.pelvitia.library.ViewStyler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Unit conversion, formatting and styling shared by the app's screens. */
public final class RainGaugeUtils {

	private RainGaugeUtils() {
	}

	public static double toCentimetres(double inches) {
		return inches * 2.54;
	}

	/** Returns the units setting, "in" or "cm". */
	public static String getUnits(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("units_list", "in");
	}

	/** Formats a rainfall total given in inches in the units setting, e.g. "1.25 in" or "3.18 cm". */
	public static String formatRainfall(Context context, double inches, boolean withUnits) {
		boolean isInches = getUnits(context).equals("in");
		String text = String.format(Locale.US, "%.2f", isInches ? inches : toCentimetres(inches));
		return withUnits ? text + (isInches ? " in" : " cm") : text;
	}

	public static String formatTimestamp(Calendar date) {
		return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(date.getTime());
	}

	public static void setupActivity(AppCompatActivity activity) {
		applyTheme(activity);
		applyCompatTheme(activity);
	}

	public static void applyTheme(Activity activity) {
		ViewStyler.applyFonts(activity);
	}

	public static void applyCompatTheme(AppCompatActivity activity) {
		ViewStyler.setUpToolbar(activity);
	}

	public static void styleFarmRow(Context context, YourFieldsActivity.FieldsAdapter.FarmViewHolder holder) {
		ViewStyler.applyFontsTo(context, holder.getRowLayout());
	}

	public static void styleFieldRow(Context context, YourFieldsActivity.FieldsAdapter.FieldViewHolder holder) {
		ViewStyler.applyFontsTo(context, holder.getRowLayout());
	}

	// The value is an encoded key; nothing in the project decodes it, so it is passed on as given.
	public static String getString(String value) {
		return value;
	}
}
