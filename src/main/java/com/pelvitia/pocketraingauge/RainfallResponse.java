package com.pelvitia.pocketraingauge;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the response object we expect in response to a rainfall
 * request.
 */
public class RainfallResponse {

	/** The unique ID of this rainfall report. */
	@SerializedName("report_id")
	private String reportId;
	
	/** The rainfall total for this rainfall report. */	
	@SerializedName("rainfall")
	private double rainfall;

	/** Returns the unique ID of this rainfall report. */
	public String getReportId() {
		// YourLocationActivity keeps this ID for sendFeedback and the correction screen.
		return reportId;
	}
	
	/** Returns the rainfall total for this rainfall report. */
	public double getRainfall() {
		// Passed straight to showRainfall. Values at or below zero draw an empty gauge.
		return rainfall;
	}

}
