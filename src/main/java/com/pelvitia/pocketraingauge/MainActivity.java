package com.pelvitia.pocketraingauge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelvitia.library.LibraryConfig;

/** The launcher screen: leads to the rainfall at the user's location or to their fields. */
public class MainActivity extends AppCompatActivity {

	/** The service environment the app talks to. */
	public static LibraryConfig.Environment environment = LibraryConfig.Environment.PRODUCTION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		RainGaugeUtils.setupActivity(this);
	}

	/** Handles button click events for the MainActivity. */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonYourLocation:
				startActivity(new Intent(this, YourLocationActivity.class));
				break;
			case R.id.buttonYourFields:
				startActivity(new Intent(this, YourFieldsActivity.class));
				break;
		}
	}
}
