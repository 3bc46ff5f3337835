package com.pelvitia.pocketraingauge;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the query parameters for retrieving rainfall data.
 */
public class RainfallQuery {

	/** The unique device ID for this device. */
	@SerializedName("device_id")
	private String deviceId;
	
	/** The WKT for the location of the device in the form "POINT(longitude latitude)". */
	@SerializedName("request_loc")
	private String location;

	/**
	 * Creates a new rainfall query with the specified parameters.
	 * @param deviceId The unique ID of the device this query is for.
	 * @param location The WKT for the location of the device in the form 
	 * "POINT(longitude latitude)".
	 */
	public RainfallQuery(String deviceId, String location) {
		super();
		// Stored as given. Callers build the WKT with longitude first.
		this.deviceId = deviceId;
		this.location = location;
	}
}
