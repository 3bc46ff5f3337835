package com.pelvitia.pocketraingauge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lets the user correct the rainfall total on the rain gauge and send it as a measurement or
 * an estimate.
 */
public class SubmitMeasurementActivity extends AppCompatActivity {

	/** The API wrapper. */
	private final ApiRequests _apiRequests = ApiRequests.retrofit.create(ApiRequests.class);

	/** Encapsulates the state and behavior of the rain gauge graphic. */
	private final RainGaugeHelper _gaugeHelper = new RainGaugeHelper();

	/** The rainfall total in inches, as set on the seek bar. */
	private double _rainfallTotal;

	private String _reportId;
	private String _deviceId;
	private double _latitude;
	private double _longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_measurement);
		RainGaugeUtils.setupActivity(this);

		Intent intent = getIntent();
		_rainfallTotal = intent.getDoubleExtra("RainfallTotal", 0);
		_reportId = intent.getStringExtra("report_id");
		_deviceId = intent.getStringExtra("device_id");
		_latitude = intent.getDoubleExtra("latitude", 0);
		_longitude = intent.getDoubleExtra("longitude", 0);

		_gaugeHelper.attach(this);
		showRainfall();

		// Progress 0..400 is 0..4 in, the 80% of full scale that the seek bar spans.
		SeekBar seekBar = (SeekBar)findViewById(R.id.rainGaugeSeekBar);
		seekBar.setMax(400);
		seekBar.setProgress((int)Math.round(_rainfallTotal * 100));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				_rainfallTotal = progress / 100.0;
				showRainfall();
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	/** Shows the current total on the gauge and as text. */
	private void showRainfall() {
		_gaugeHelper.setRainfall(_rainfallTotal);
		((TextView)findViewById(R.id.textRainfallTotal))
			.setText(RainGaugeUtils.formatRainfall(this, _rainfallTotal, true));
	}

	/** Sends the total as feedback of the given kind, then shows the thank-you screen. */
	private void sendFeedback(final ThankYouType type) {
		// Same key string as in YourLocationActivity.
		final String key = RainGaugeUtils.getString("546f6b656e2064363762333661653333643866633836363862366633393736663739313233313265313365386239");
		final String location_WKT = "POINT(" + _longitude + " " + _latitude + ")";
		FeedbackRequest feedback = new FeedbackRequest(_deviceId, location_WKT, type.ordinal(), _rainfallTotal);

		_apiRequests.sendFeedback(key, _reportId, feedback).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				if (response.isSuccessful()) {
					Intent intent = new Intent(SubmitMeasurementActivity.this, ThankYouActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("RainfallTotal", _rainfallTotal);
					intent.putExtra("ThankYouType", type);
					startActivity(intent);
					finish();
				} else {
					showFeedbackNetworkError(type);
				}
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				showFeedbackNetworkError(type);
			}
		});
	}

	/** Asks whether to resend the feedback; "No" leaves the user on this screen. */
	private void showFeedbackNetworkError(final ThankYouType type) {
		AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this, R.style.MFRAlertDialog);

		dialogBuilder.setTitle(R.string.network_error_feedback)
		.setMessage(getString(R.string.network_error_feedback_message) + getString(R.string.try_again))
		.setCancelable(false)
		.setPositiveButton(R.string.dialog_yes_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						sendFeedback(type);
					}
				})
		.setNegativeButton(R.string.dialog_no_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		if (!isFinishing()) {
			dialogBuilder.create().show();
		}
	}

	/** Handles button click events for the SubmitMeasurementActivity. */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonMeasured:
				sendFeedback(ThankYouType.UserMeasurement);
				break;
			case R.id.buttonEstimated:
				sendFeedback(ThankYouType.UserEstimate);
				break;
		}
	}
}
