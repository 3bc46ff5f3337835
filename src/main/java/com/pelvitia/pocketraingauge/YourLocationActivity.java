package com.pelvitia.pocketraingauge;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This is the first step of the Pocket Rain Gauge app workflow. The user may choose to perform
 * an automatic lookup for the rainfall total for their current location, and verify or 
 * correct that value if it is determined to be incorrect.
 * 
 * <p>At a high level, this lookup consists of three steps:
 * <ol>
 * <li>Determine the current location of the phone as closely as possible using Google's 
 * FusedLocationProviderApi</li>
 * <li>Sends a request to the cloud backend to retrieve the rainfall total for the specified location
 *  (latitude/longitude)</li>
 * <li>Present the user with the result, with options to correct it if necessary</li>
 * </ol>
 */
public class YourLocationActivity extends AppCompatActivity 
	implements ConnectionCallbacks, 
			OnConnectionFailedListener, 
			LocationListener, 
			OnMapReadyCallback,
			OnSharedPreferenceChangeListener {

		
	/** The API wrapper. */
	private final ApiRequests _apiRequests = ApiRequests.retrofit.create(ApiRequests.class);
	
	/**
	 * Update the user's progress status text view.
	 * @param message The progress message.
	 */
	private void setProgressMessage(String message) {
		((TextView)findViewById(R.id.textProgressMessage)).setText(message);
	}
	
	/**
	 * Update the user's progress status text view.
	 * @param messageId The string resource ID of the progress message.
	 */
	private void setProgressMessage(int messageId) {
		((TextView)findViewById(R.id.textProgressMessage)).setText(messageId);
	}
	
	
	/** Encapsulates the state and behavior of the rain gauge graphic. */
	private final RainGaugeHelper _gaugeHelper = new RainGaugeHelper();
	
	
	/** The Google Play Services API client for location updates. */
	private GoogleApiClient _googleApiClient = null;
	
	
	/** The geocoder for reverse-geolocating the user's current location. */
	private Geocoder _geocoder;
	
	/** The device's latitude, set after the user has requested a rain estimate. */
	private double _latitude;
	
	/** The device's longitude, set after the user has requested a rain estimate. */
	private double _longitude;
	
	/** The rainfall total for the user's current location. */
	private double _rainfallTotal = -1;
	
	/** The rainfall report ID for the current location query. */
	private String _reportId;
	
	/** The device ID for the current location query. */
	private String _deviceId;
	
	/** The map view of the user's current location, if available. */
	private GoogleMap googleMap;
	
	/** The maximum time we should wait for new location data from Google Play Services. */
	private CountDownTimer _locationTimer;
	
	/** 
	 * Displays an error dialog with the input parameters. The user will have the option to 
	 * proceed or exit the app.
	 * 
	 * @param title The id of the string resource corresponding to the dialog title.
	 * @param message The string containing the body message.
	 */
	private void showRetryDialog(final int title, String message) {
		// Hide the spinner first so the dialog never appears over a running progress bar.
		hideProgress();
		
		AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this, R.style.MFRAlertDialog);
		
		// The dialog cannot be cancelled, so every error ends in either a retry or finish().
		dialogBuilder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.dialog_yes_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						// The title resource also stands for the error kind. Any title not listed
						// here falls through to requestCurrentLocation.
						if (title == R.string.location_permission_error
								|| title == R.string.network_error) {
							requestCurrentLocation(); 
						} else if (title == R.string.network_error_feedback) {
							submitFeedback();
						} else if (title == R.string.location_connection_error) {
							_googleApiClient.connect();
						} else {
							requestCurrentLocation();
						}
					}
				})
		.setNegativeButton(R.string.dialog_no_button,
				new DialogInterface.OnClickListener() {                 
					public void onClick(DialogInterface dialog, int id) {
						// Dismissing a failed feedback send keeps this screen open with the total
						// still shown. Every other "No" closes the activity.
						if (title == R.string.network_error_feedback) {
							dialog.cancel();
						} else {
							dialog.cancel();
							finish();
						}
					}
				});
		
		// Showing a dialog on a finishing activity can throw, so check first and swallow anything
		// create or show still throws.
		if (!isFinishing()) {
			try {
				AlertDialog alertDialog = dialogBuilder.create();	
				alertDialog.show();
			} catch (Exception ex) {
				// We're in limbo status. Can't really do much here.
			}
		}
	}
	
	
	/** 
	 * Hide the progress info.
	 */
	private void hideProgress() {
		hideView(R.id.progressBar);
	}

	
	/** 
	 * Wrapper method to hide the specified resource ID view. 
	 * A missing view is ignored.
	 */
	private void hideView(int viewId) {
		// A missing view is skipped here, while showView would throw.
		View view = findViewById(viewId);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
	
	
	/** Stops waiting for location updates and tells the user that no location was found in time. */
	private void onLocationTimeout() {
		// The timer ran out with no fix. Updates are only removed while connected.
		if (_googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);
			showLocationTimeoutError();
		} else {
			showLocationConnectionError();
		}
	}
	
	
	/**
	 * Reset the current rainfall data grid items.
	 */
	private void resetRainfall() {
		_rainfallTotal = -1;
		_gaugeHelper.setRainfall(_rainfallTotal);
	}
	
	
	/** 
	 * Attempts to retrieve the location from the location provider.
	 * @param locationRequest The request used for location updates if no last location is known.
	 */
	private void attemptGetLastLocation(LocationRequest locationRequest) {
		try {
			// Try to get the last best location.
			Location location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
			
			// A cached fix is used at once, and no updates or timer are started.
			if (location != null) {
				// We have a location. Add marker to the map and call the api.
				handleLocation(location);
				// We have what we need.
				return;
			}
			
			// Otherwise, listen for new location updates.
			if (_googleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.requestLocationUpdates(
						_googleApiClient, locationRequest, YourLocationActivity.this);
				
				// The 30001 ms interval exceeds the 30000 ms run, so the timer goes straight to
				// onFinish without ticking.
				_locationTimer = new CountDownTimer(30000, 30001) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Do nothing.
					}
					
					@Override
					public void onFinish() {
						onLocationTimeout();
					}
				};
				
				// onLocationChanged and onStop cancel this timer.
				_locationTimer.start();
			} else {
				// Not connected. 
				showLocationConnectionError();				
			}
		} catch (SecurityException ex) {
			// We shouldn't be here. Log an error.
			Log.wtf("PelvitiaPRG", 
					"attemptGetLastLocation called without location permission. This should never happen.");
		}
	}
	
	
	/**
	 * Add a marker to the Google map.
	 * 
	 * @param latitude the latitude position of the map marker. 
	 * @param longitude the longitude position of the map marker.
	 */
	private void addMarker(double latitude, double longitude) {
		// Before onMapReady the map is null and no marker is added. The location is still
		// processed.
		if (googleMap != null) {
			googleMap.addMarker(
					new MarkerOptions()
					.position(new LatLng(latitude, longitude))
					.draggable(false)
					.anchor(0.60f, 0.60f));
		}
	}
	
	
	/**
	 * Update the UI to reflect the input location.
	 * @param location The user's current location.
	 */
	private void handleLocation(Location location) {
		// Kept for submitFeedback and for the extras sent to SubmitMeasurementActivity.
		_latitude = location.getLatitude();
		_longitude = location.getLongitude();
		
		addMarker(location.getLatitude(), location.getLongitude());
		
		LatLng latLng = 
				new LatLng(location.getLatitude(), location.getLongitude());
		
		// Centres the camera on the fix at zoom level 14.
		if (googleMap != null) {
			googleMap.moveCamera(
					CameraUpdateFactory.newLatLngZoom(latLng, 14));
		}
		
		// Four-decimal fallback text, e.g. "40.1164, -88.2434".
		final String defaultLocation = String.format("%.4f, %.4f", _latitude, _longitude); 
		
		// A geocoder I/O failure shows the raw coordinates instead of stopping the lookup.
		try {
			// Perform a reverse-geocode lookup to get the location's name.
			String address = reverseGeocode(_latitude, _longitude);
			// Null means the exit-only dialog for a location outside the United States is showing.
			if (address == null) {
				return;
			}
			
			setProgressMessage(address);
		} catch (IOException ex) {
			
			setProgressMessage(defaultLocation);
		}
		
		// -1 marks "no total" while the server request is in flight, so the gauge shows empty.
		resetRainfall();

		// Query the server for the rainfall total at the [latitude, longitude]. Locale.US keeps a '.'
		// decimal separator whatever the device locale is.
		String location_WKT = String.format(Locale.US, "POINT(%.4f %.4f)", 
				location.getLongitude(), 
				location.getLatitude());
    	
    	// Get the device ID, which is our unique identifier for Android devices.
        _deviceId = Settings.Secure.getString(
	    		getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
	    		
		
		// The same key string is used again in submitFeedback. Keep both in step.
		final String key = RainGaugeUtils.getString("546f6b656e2064363762333661653333643866633836363862366633393736663739313233313265313365386239");
	
		// The WKT puts longitude first at four decimals, e.g. "POINT(-88.2434 40.1164)".
		RainfallQuery query = new RainfallQuery(_deviceId, location_WKT);
		
		// Each outcome ends in showRainfall or showNetworkError. The buttons stay disabled until a
		// total arrives.
		_apiRequests.getRainfallData(key, query).enqueue(new Callback<RainfallResponse>() {
			@Override
			public void onResponse(Call<RainfallResponse> call, Response<RainfallResponse> response) {
				if (response.isSuccessful()) {
					RainfallResponse rainfallResponse = response.body();
					
					// The report ID is needed later by sendFeedback and the correction screen.
					_reportId = rainfallResponse.getReportId();
					showRainfall(rainfallResponse.getRainfall());
				} else {
					showNetworkError();
				}
			}
			
			@Override
			public void onFailure(Call<RainfallResponse> call, Throwable th) {
				Log.e("PelvitiaPRG", "getRainfallData FAILURE: " + th.getLocalizedMessage());
				showNetworkError();
			}
		});
	}
	
	
	/** 
	 * Reverse-geocodes the input location to produce a human-readable address.
	 * @param latitude The latitude to geocode.
	 * @param longitude The longitude to geocode.
	 * @return A human-readable string representing the input location.
	 * @throws IOException If a geocoding error occurs.
	 */
	public String reverseGeocode(double latitude, double longitude) throws IOException {
		// Create the geocoder.
		_geocoder = new Geocoder(this, Locale.getDefault());
		
		// Empty defaults let a result with no address line drop the street prefix.
		String streetAddress = "";
		String city = "";
		String state = "";
		String country = "";
		
		// Only the first match is requested.
		List<Address> results = _geocoder.getFromLocation(latitude, longitude, 1);
		
		if (results != null && !results.isEmpty()) {
			// The index is -1 when the address has no lines.
			if (results.get(0).getMaxAddressLineIndex() >= 0) {
				streetAddress = results.get(0).getAddressLine(0);
			}
			
			city = results.get(0).getLocality();
			state = results.get(0).getAdminArea();
			
			// The ISO country code does not change with the device language, unlike the name.
			country = results.get(0).getCountryCode();
			// Locations outside the United States get an exit-only dialog, and the caller receives
			// null.
			if (!"US".equalsIgnoreCase(country)) {
				showUsError();
				return null;
			}
		} else {
			// With no geocoder match, coordinates are shown instead of an address.
			return String.format(Locale.getDefault(), "%f, %f", latitude, longitude);
		}
		
		// With no street line the result is just "city, state", e.g. "Urbana, Illinois".
		return (streetAddress.isEmpty() ? "" : streetAddress + ", ") + city + ", " + state;
	}
	
	
	/** 
	 * Shows the rainfall total for the user's current location.
	 * 
	 * @param rainfall The rainfall total for the user's current location.
	 */
	private void showRainfall(double rainfall) {
		 // This is the only place the buttons are re-enabled after requestCurrentLocation disables
		 // them.
		 _rainfallTotal = rainfall;
		_gaugeHelper.setRainfall(_rainfallTotal);

		String rainfallStr = RainGaugeUtils.formatRainfall(YourLocationActivity.this, _rainfallTotal, true);
		
		((TextView)findViewById(R.id.textRainfallTotal))
			.setText(rainfallStr);
		
		hideProgress();
		
		setButtonsEnabled(true);
	}
	
	
	/** 
	 * Show an error with the option to retry the operation.
	 * @param errorTitle The string resource ID of the dialog title.
	 * @param errorMessage The string resource ID of the dialog message.
	 */
	private void showErrorWithRetry(int errorTitle, int errorMessage) {
		// The try-again text is appended with no separator.
		String message = getString(errorMessage) 
				+ getString(R.string.try_again);
		
		showRetryDialog(errorTitle, message);
	}
	
	
	/**
	 * Shows an error indicating Google Play Services is not installed or up to date.
	 * @param connectionError The error code of the failed connection.
	 */
	private void showPlayServicesError(int connectionError) {
		// The connection code is appended for support, e.g. " (GAPI/2)".
		showExitDialog(
				R.string.play_services_error,
				getString(R.string.play_services_error_message) + " (GAPI/" + connectionError + ")");
	}
	
	/**
	 * Displays an error dialog with the input parameters. The user's only option is to exit the app.
	 * 
	 * @param title The id of the string resource corresponding to the dialog title.
	 * @param message The string containing the body message.
	 */
	private void showExitDialog(int title, String message) {
		hideProgress();
		
		AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this, R.style.MFRAlertDialog);
		
		dialogBuilder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton("Exit App",
				new DialogInterface.OnClickListener() {                 
					public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
					}
				});
		
		if (!isFinishing()) {
			try {
				AlertDialog alertDialog = dialogBuilder.create();	
				alertDialog.show();
			} catch (Exception ex) {
				// We're in limbo status. Can't really do much here.
			}
		}
	}

	/** 
	 * Make the view with the specified resource ID visible.
	 */
	private void showView(int viewId) {
		// Unlike hideView, this throws if the view is missing.
		findViewById(viewId).setVisibility(View.VISIBLE);
	}

	
	/** Checks the network and location permission, then determines the user's current location. */
	private void requestCurrentLocation() {
		// The buttons stay disabled until showRainfall. The error dialogs do not re-enable them.
		setButtonsEnabled(false);
		
		// Both ends of the displayed time range are the same instant.
		Calendar date = Calendar.getInstance();
		final String dateStr = RainGaugeUtils.formatTimestamp(date);
		
		((TextView)findViewById(R.id.textRainfallTimestamp))
		.setText(Html.fromHtml(
				String.format("<b>%s</b> %s <b>%s</b>", 
						dateStr, 
						getString(R.string.timestamp_to), 
						dateStr)));
		
		// Check for network connection.
		ConnectivityManager connectivity = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		// A network that is still connecting counts, so the request may still fail and end in
		// showNetworkError.
		boolean isConnected = ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()));
		
		// Either fine or coarse permission is enough. Both are requested only when neither is
		// granted.
		if (isConnected) {
			// Get the user's current location.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED 
					&&
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != 
					PackageManager.PERMISSION_GRANTED) {
			
				ActivityCompat.requestPermissions(
						this, 
						new String[]{
								Manifest.permission.ACCESS_COARSE_LOCATION
							,	Manifest.permission.ACCESS_FINE_LOCATION},
						getResources()
							.getInteger(R.integer.request_code_location_permission));
				
				// The flow resumes in onRequestPermissionsResult.
				return;
			}
			setProgressMessage(R.string.determining_location);
			showView(R.id.progressBar);
			
			final LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(5000);
			locationRequest.setFastestInterval(3000);
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			locationRequest.setNumUpdates(1);
			
			LocationSettingsRequest.Builder builder;
			builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
			
			
			// Location settings are checked before any fix is asked for. Only SUCCESS continues to
			// attemptGetLastLocation.
			LocationServices.SettingsApi.checkLocationSettings(_googleApiClient, builder.build())
					.setResultCallback(new ResultCallback<LocationSettingsResult>() {
				
				@Override
				public void onResult(LocationSettingsResult result) {
					final int statusCode = result.getStatus().getStatusCode();
					
					// Possible responses:
					if (statusCode == LocationSettingsStatusCodes.SUCCESS) {
						attemptGetLastLocation(locationRequest);
					} else if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
						// 200 is the request code matched in onActivityResult. Keep both equal.
						try {
							// User can fix settings.
							result.getStatus().startResolutionForResult(YourLocationActivity.this, 200);
						} catch (IntentSender.SendIntentException e) {
							showErrorWithRetry(
									R.string.fix_location_settings_error, 
									R.string.fix_location_settings_error_message);
						}
					} else if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
						// Settings cannot be changed from here, so the user can only exit.
						showLocationSettingsError();
					} else {
						showErrorWithRetry(
								R.string.check_location_settings_error, 
								R.string.check_location_settings_error_message);
					}
				}
			});
			
		} else {
			// Ask them to try later.
			showNetworkError();
		}
	}
	
	

	/** 
	 * Shows the location timeout error. The user will have the option to retry or exit the app.
	 */
	private void showLocationTimeoutError() {
		showRetryDialog(R.string.location_timeout_error,
				getString(R.string.location_timeout_error_message) + getString(R.string.try_again));
	}

	
	/** 
	 * Shows the location settings error. The user's only option is to exit the app.
	 */
	private void showLocationSettingsError() {
		// Reuses the connection error message body.
		showExitDialog(R.string.location_settings_error, getString(R.string.location_connection_error_message));
	}
	
	/** 
	 * Shows the location connection error. The user will have the option to reconnect or exit the app.
	 */
	private void showLocationConnectionError() {
		showRetryDialog(R.string.location_connection_error, 
				getString(R.string.location_connection_error_message) + getString(R.string.try_again));
	}
	
	
	/** 
	 * Shows the location permission error. The user will have the option to retry or exit the app.
	 */
	private void showLocationPermissionError() {
		showRetryDialog(R.string.location_permission_error,
				getString(R.string.location_permission_error_message));
	}
	
	
	/** 
	 * Shows the error for locations outside the United States. The user's only option is to exit the app.
	 */
	private void showUsError() {
		showExitDialog(R.string.US_error,
				getString(R.string.US_error_message));
	}	
	
	/** 
	 * Shows the network error. The user will have the option to retry or exit the app.
	 */
	private void showNetworkError() {
		showRetryDialog(R.string.network_error,
				getString(R.string.network_error_message) + getString(R.string.try_again));
	}
	

	/** 
	 * Shows the feedback network error. The user will have the option to resend the feedback or dismiss the dialog.
	 */
	private void showFeedbackNetworkError() {
		showRetryDialog(R.string.network_error_feedback,
				getString(R.string.network_error_feedback_message) + getString(R.string.try_again));
	}
	
	
	/**
	 * Send feedback to the server that the rainfall total was correct. If
	 * we are unable to reach the server for any reason, ask the user if they 
	 * would like to retry.
	 */
	private void submitFeedback() {
		// Same key string as in handleLocation.
		final String key = RainGaugeUtils.getString("546f6b656e2064363762333661653333643866633836363862366633393736663739313233313265313365386239");
		
		// Send thumbs-up feedback for the rainfall report.
		final int feedbackQuality = 0;
		
		// Built by concatenation, so full double precision is sent instead of the four decimals
		// used in the query, e.g. "POINT(-88.24339 40.11641)".
		final String location_WKT = "POINT(" + _longitude + " " + _latitude + ")";
		
		FeedbackRequest feedback = new FeedbackRequest(_deviceId, location_WKT, feedbackQuality, _rainfallTotal);
		
		_apiRequests.sendFeedback(key, _reportId, feedback).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				if (response.isSuccessful()) {
					// We're all set. Show them the appreciation screen.
					Intent intent = new Intent(YourLocationActivity.this, ThankYouActivity.class);
					// Clearing the task means Back from the thank-you screen does not return here.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);

					// Be sure to pass along the rainfall data.
					intent.putExtra("RainfallTotal", _rainfallTotal);
					// We're good-to-go
					intent.putExtra("ThankYouType", ThankYouType.WeAreRight);
					
					startActivity(intent);
					
					finish();
				} else {
					// The network_error_feedback title makes the dialog's "Yes" resend the
					// feedback.
					showFeedbackNetworkError();
				}
			}
			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				showFeedbackNetworkError();
			}
		});
	}

	
	/** Enables both button actions, or disables them if the input is false. */
	private void setButtonsEnabled(boolean enabled) {
		// The grey background marks the disabled state.
		int buttonResource = 
				!enabled ? R.drawable.grey_rounded_button : R.drawable.rounded_button;
		
		Button buttonRight = (Button)findViewById(R.id.buttonRight);
		buttonRight.setBackgroundResource(buttonResource);
		buttonRight.setEnabled(enabled);
		
		Button buttonWrong = (Button)findViewById(R.id.buttonWrong);
		buttonWrong.setBackgroundResource(buttonResource);		
		buttonWrong.setEnabled(enabled);
	}
	
	/** Handles button click events for the YourLocationActivity. */
	public void onClick(View v) {
		Intent intent; 
		
		switch (v.getId()) {
			case R.id.buttonRight:
				// Submit feedback to the server.
				submitFeedback();
				break;
			case R.id.buttonWrong:
				// User indicates that the rainfall total is incorrect. 
				// Allow them to correct it.
				intent = new Intent(this, SubmitMeasurementActivity.class);
				// Also pass along the rainfall total to prepopulate the field.
				intent.putExtra("RainfallTotal", _rainfallTotal);
				// The correction screen receives the IDs and coordinates from the last lookup.
				intent.putExtra("report_id", _reportId);
				intent.putExtra("device_id", _deviceId);
				intent.putExtra("latitude", _latitude);
				intent.putExtra("longitude", _longitude);
				startActivity(intent);
				break;
		}
	}
	
	
	/** 
	 * Request the map asynchronously if it has not been created yet.
	 */
	private void initMap() {
		try {
			// Try to create the map.
			if (googleMap == null) {
				// If the fragment is missing, the cast value is null and the resulting
				// NullPointerException becomes a toast.
				MapFragment mapFragment = (MapFragment) getFragmentManager()
						.findFragmentById(R.id.mapView);
				
				mapFragment.getMapAsync(this);
			}

		} catch (NullPointerException e) {
			Toast.makeText(getApplicationContext(),
                R.string.map_creation_error_message,
                Toast.LENGTH_SHORT).show();
		}
	}
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_your_location);

        RainGaugeUtils.setupActivity(this);
		
		// Refresh the rain gauge display if the unit preference has been changed.
		RainGaugeUtils.getUnits(this);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// onSharedPreferenceChanged redraws the gauge when the units change.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	    
        // Create the Google Play Services client; it is connected in onStart.
        
        _googleApiClient =
        		new GoogleApiClient.Builder(this)
        		.addConnectionCallbacks(this)
        		.addOnConnectionFailedListener(this)
        		.addApi(LocationServices.API)
        		.build();
        
        // attach measures the gauge after layout, then draws the water level.
        _gaugeHelper.attach(this);

        initMap();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 200 is the settings-resolution request code used in requestCurrentLocation.
		case 200:
			// The user has responded to the location settings prompt.
			if (resultCode == RESULT_CANCELED) {
				// User canceled...
				finish();
			} else {
				// Try again.
				requestCurrentLocation(); 
			}
		}
		// The user has resolved a failed Play services connection, so connect again.
		if (requestCode == getResources().getInteger(R.integer.request_code_resolve_connection_failed)
				&& resultCode == RESULT_OK) {
			_googleApiClient.connect();
		}
	}
	

	@Override
	public void onConnected(Bundle arg0) {
		// Retrieve the rainfall total for the current location.
		requestCurrentLocation();
	}

	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("PelvitiaPRG", "Google API Connection Failed");
		// Connection failed.
		if (connectionResult.hasResolution()) {
			// The resolution result arrives under its own request code, not 200; onActivityResult
			// connects again when it succeeds.
			try {
				// There is a resolution; let them handle it.
				connectionResult.startResolutionForResult(this, getResources().getInteger(
						R.integer.request_code_resolve_connection_failed));
			} catch (IntentSender.SendIntentException e) {
				// The relevant Activity no longer exists. This should never happen.
				Log.wtf("PelvitiaPRG", "The relevant Activity no longer exists. This should never happen.");
			}
		} else {
			// No resolution is possible, so an exit-only dialog shows the error code.
			showPlayServicesError(connectionResult.getErrorCode());
		}
	}
	
	
	@Override
	public void onMapReady(GoogleMap map) {
		if (map == null) {
			Toast.makeText(getApplicationContext(), R.string.map_creation_error_message, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Until this point addMarker and the camera move are skipped.
		this.googleMap = map;
		
		this.googleMap.getUiSettings().setZoomControlsEnabled(false);
		this.googleMap.getUiSettings().setAllGesturesEnabled(false);
	}

	
	@Override
	public void onLocationChanged(Location location) {
		// We received a new location.
		if (location != null) {
			handleLocation(location);
		}
		
		// Any callback, even with a null location, cancels the 30 s timeout.
		if (_locationTimer != null) {
			_locationTimer.cancel();
		}
	}

	
	@Override
	public void onConnectionSuspended(int cause) {
		// Nothing to do.
	}

	
	@Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String[] permissions,
            int[] grantResults) {
        // Make sure it's our original location permission request.
        if (requestCode == getResources().getInteger(R.integer.request_code_location_permission)) {
            // Permissions were requested coarse first, so grantResults[0] is the coarse permission
            // result.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCurrentLocation();
            } else {
                showLocationPermissionError();
            }
        }
    }
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Refresh the screen to reflect the changed unit preference.
		// The radio group that stores the settings options doesn't provide a 'change' event, so
		// just check for the specific preference key we care about.
		if (key.equals("units_list")) {
			// Re-attaching reloads the gauge image for the new units before the level is redrawn.
			_gaugeHelper.attach(this);
			_gaugeHelper.setRainfall(_rainfallTotal);
			
			String rainfallStr = 
					RainGaugeUtils.formatRainfall(
							this, 
							_rainfallTotal, 
							true);
			
			((TextView)findViewById(R.id.textRainfallTotal)).setText(rainfallStr);
		}
	}
	
	
	/** Start connecting when the Activity becomes visible and no rainfall total is shown yet. */
	@Override
	protected void onStart() {		
		super.onStart();
		
		// On first start the total is -1, which draws an empty gauge.
		_gaugeHelper.setRainfall(_rainfallTotal);
		
		// Initialize a connection to Google Play Services. We'll need this for
		// location information once we've connected.
		if (_rainfallTotal < 0) {
			_googleApiClient.connect();
		}
	}
	
	
	/** Stop the location timer and disconnect when the Activity is no longer visible. */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stops the timeout from raising dialogs after the activity is hidden.
		if (_locationTimer != null) {
			_locationTimer.cancel();
		}
		
		_googleApiClient.disconnect();
	}
	
	
	/** Stop listening for unit changes once the Activity is gone. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
}
