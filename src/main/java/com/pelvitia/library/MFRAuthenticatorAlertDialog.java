/*
 * Alert screen from the authenticator that shows a message from the intent and closes on its OK
 * button. It never sets a result, so finishing it reports a cancellation to the pending
 * authenticator response.
 */
package com.pelvitia.library;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MFRAuthenticatorAlertDialog extends AccountAuthActivity {
    public void onClick(final View view) {
        if (view.getId() == R.id.btnOk) {
            this.finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_mfr_authenticator_alert);

        // Without the extra, the layout's own text stays in place.
        if (this.getIntent().hasExtra("mfr_authenticater_alert_dialog_message")) {
            final TextView tvMessage = (TextView) this.findViewById(R.id.tvMessage);

            tvMessage.setText(this.getIntent().getStringExtra("mfr_authenticater_alert_dialog_message"));
        }
    }
}
