package com.pelvitia.pocketraingauge;

/**
 * The kind of thank-you passed to the ThankYouActivity.
 */
public enum ThankYouType {
    /**
     * Sent by YourLocationActivity after confirmed feedback.
     */
    WeAreRight,
    UserMeasurement,
    UserEstimate
}
