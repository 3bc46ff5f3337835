/*
 * Declares the rainfall service calls as Retrofit POSTs that send JSON bodies and pass the key as
 * the Authorization header.
 */
package com.pelvitia.pocketraingauge;

import app.converter.GsonConverterFactory;

import com.pelvitia.library.LibraryConfig;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** The rainfall service calls. */
public interface ApiRequests {
	/**
	 * Built when this field is first read, so the base URL follows MainActivity.environment as it
	 * stood at that moment; later changes are not seen.
	 */
	Retrofit retrofit = new Retrofit.Builder()
			.baseUrl(LibraryConfig.baseUrlFor(MainActivity.environment))
			.addConverterFactory(GsonConverterFactory.create())
			.build();

	@POST("rainfall/")
	Call<RainfallResponse> getRainfallData(@Header("Authorization") String key, @Body RainfallQuery query);

	@POST("rainfall/{report_id}/feedback/")
	Call<Void> sendFeedback(@Header("Authorization") String key, @Path("report_id") String reportId,
			@Body FeedbackRequest feedback);
}
