package com.pelvitia.pocketraingauge;

import com.google.gson.annotations.SerializedName;

/**
 * Encapsulates the parameters associated with a user feedback request. 
 */
public class FeedbackRequest {
	/** The device ID associated with the user who submitted the feedback. */
	@SerializedName("device_id")
	String deviceId;
	
	/** WKT location of the measuring device, in the form "POINT(longitude latitude)". */
	@SerializedName("feedback_loc")
	String feedbackLocation;
	
	/** Feedback level of confidence. */
	@SerializedName("feedback_quality")
	int feedbackQuality;
	
	/** Rainfall total associated with the feedback. */
	@SerializedName("feedback_rainfall")
	double feedbackRainfall;

	/** 
	 * Instantiates a new feedback request with the specified parameters.
	 * @param deviceId The ID of the submitting device.
	 * @param feedbackLocation The WKT location of the measuring device.
	 * @param feedbackQuality An integer representing the level of confidence.
	 * @param feedbackRainfall The rainfall total associated with the feedback.
	 * */
	public FeedbackRequest(final String deviceId, final String feedbackLocation,
			int feedbackQuality, double feedbackRainfall) {
		super();
		
		// YourLocationActivity sends quality 0 with the shown total as a thumbs-up. Its WKT is
		// built at full double precision.
		this.deviceId = deviceId;
		this.feedbackLocation = feedbackLocation;
		this.feedbackQuality = feedbackQuality;
		this.feedbackRainfall = feedbackRainfall;
	}
	
}
