/*
 * Shows a thank-you screen after feedback. The message is picked from the ThankYouType extra of
 * the launching intent, and the RainfallTotal extra is formatted by RainGaugeUtils and shown
 * beneath it.
 */
package com.pelvitia.pocketraingauge;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** Thanks the user for their feedback and shows the rainfall total they sent. */
public class ThankYouActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thank_you);
		RainGaugeUtils.setupActivity(this);

		// UserMeasurement and UserEstimate each get their own message, and any other type falls to
		// the default text.
		ThankYouType type = (ThankYouType)getIntent().getSerializableExtra("ThankYouType");
		int messageId;
		switch (type) {
			case UserMeasurement:
				messageId = R.string.thank_you_measurement;
				break;
			case UserEstimate:
				messageId = R.string.thank_you_estimate;
				break;
			default:
				messageId = R.string.thank_you_we_are_right;
		}
		((TextView)findViewById(R.id.textThankYou)).setText(messageId);

		// If the RainfallTotal extra is missing, the value reads as 0.
		double rainfallTotal = getIntent().getDoubleExtra("RainfallTotal", 0);
		((TextView)findViewById(R.id.textRainfallTotal))
			.setText(RainGaugeUtils.formatRainfall(this, rainfallTotal, true));
	}
}
