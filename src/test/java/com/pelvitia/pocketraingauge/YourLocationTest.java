/*
 * Robolectric tests that run the rainfall-at-my-location flow from end to end. MainActivity opens
 * YourLocationActivity, which is expected to show the total the local API returns for the fix at
 * 39.85, -88.95. The Right and Wrong buttons then lead through SubmitMeasurementActivity to
 * ThankYouActivity while feedback is posted. Before each test, setUp starts the API, grants
 * location permissions and caches a GPS fix, and the Places shadow answers every geocode with
 * Decatur, Illinois in a country the tests can change. Helpers move between screens by taking the
 * next started intent, and background network work is awaited through LocalApi.await before
 * anything is asserted.
 */
package com.pelvitia.pocketraingauge;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.api.ApiServer;

/**
 * Places replaces Geocoder in every test, and the h1000dp qualifier sets the screen height from
 * which the gauge's measured height, and so full(), is taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = YourLocationTest.Places.class, qualifiers = "h1000dp")
public class YourLocationTest {
    /**
     * Reassigned when failuresOfferRetry restarts the API, so later feedback queries read the
     * instance that answers.
     */
    private ApiServer server;
    private Application app = RuntimeEnvironment.getApplication();
    /**
     * The one fix used throughout: setUp caches it, and rules delivers it as an update instead;
     * the tests expect it posted as POINT(-88.95 39.85), longitude first.
     */
    private Location l = new Location(GPS_PROVIDER);
    private LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** The place name: ShadowGeocoder keeps answers per Geocoder, and the app makes a new one per lookup. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so a value set by one test would outlive it; setUp puts back United States and
         * US before each test.
         */
        static String country, code;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.US);
            a.setLocality("Decatur");
            a.setAdminArea("Illinois");
            a.setCountryName(country);
            a.setCountryCode(code);
            return Collections.singletonList(a);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = LocalApi.start();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Places.country = "United States";
        Places.code = "US";
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        l.setLatitude(39.85);
        l.setLongitude(-88.95);
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, l);
    }

    /**
     * Robolectric hands out each started intent once, so a later call sees the following one. The
     * activity is built from that same intent so its extras reach it, and the call fails if the
     * next start is of another class.
     */
    private static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static YourLocationActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonYourLocation).performClick();
        return next(main, YourLocationActivity.class);
    }

    /**
     * Right turning enabled is the tests' signal that the location and total have arrived.
     */
    private static YourLocationActivity located() throws Exception {
        YourLocationActivity a = open();
        LocalApi.await(() -> a.findViewById(R.id.buttonRight).isEnabled());
        return a;
    }

    /**
     * Runs tasks queued on the main looper, such as callbacks posted through a Handler.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int water(Activity a) {
        return a.findViewById(R.id.gaugeWater).getLayoutParams().height;
    }

    /**
     * The water height the tests expect for a full gauge: 95% of the gauge's measured height,
     * truncated. With a measured 800 px that is 760, and 1.25 in on the 5 in scale gives 760 *
     * 1.25 / 5 = 190.
     */
    private static int full(Activity a) {
        return (int) (a.findViewById(R.id.rainGauge).getMeasuredHeight() * 0.95);
    }

    /**
     * Latest dialog shown by any activity, not only the one under test.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Passing the earlier dialog as old means a retry counts only when a new dialog appears;
     * startsWith lets the message carry text after the string resource.
     */
    private void awaitDialog(AlertDialog old, int message) throws Exception {
        LocalApi.await(() -> dialog() != old && dialog().isShowing()
                && shadowOf(dialog()).getMessage().toString().startsWith(app.getString(message)));
    }

    /**
     * Fails unless exactly one feedback body was recorded for the report.
     */
    private Map<String, Object> feedback(String reportId) {
        List<Map<String, Object>> all = server.feedbackFor(reportId);
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void showsTotalAtMyLocation() throws Exception {
        YourLocationActivity a = located();
        assertEquals("Decatur, Illinois", text(a, R.id.textProgressMessage));
        assertEquals("1.25 in", text(a, R.id.textRainfallTotal));
        // The \1 backreference requires the start and end timestamps to be identical text.
        assertTrue(text(a, R.id.textRainfallTimestamp).matches("(\\w{3} \\d+, \\d{4} \\d+:\\d\\d [AP]M) to \\1"));
        assertTrue(a.findViewById(R.id.buttonWrong).isEnabled());
        assertTrue(full(a) > 0);
        // 1.25 in on the 5 in scale, so the water is a quarter of full.
        assertEquals((int) (full(a) * 1.25 / 5), water(a));
    }

    @Test
    public void rightSendsFeedbackAndThanks() throws Exception {
        YourLocationActivity a = located();
        a.findViewById(R.id.buttonWrong).performClick();
        // Clicking Wrong is how this test gets the report id, from the intent for
        // SubmitMeasurementActivity. Taking that intent here also leaves the ThankYouActivity
        // intent next in line for next() below.
        String id = shadowOf(a).getNextStartedActivity().getStringExtra("report_id");
        a.findViewById(R.id.buttonRight).performClick();
        LocalApi.await(a::isFinishing);
        // Gson reads JSON numbers into a Map<String, Object> as Double, hence 0.0 rather than 0;
        // the next test expects 1 for a measurement and 2 for an estimate.
        assertEquals(0.0, feedback(id).get("feedback_quality"));
        assertEquals(1.25, feedback(id).get("feedback_rainfall"));
        assertEquals("POINT(-88.95 39.85)", feedback(id).get("feedback_loc"));
        ThankYouActivity t = next(a, ThankYouActivity.class);
        assertEquals(ThankYouType.WeAreRight, t.getIntent().getSerializableExtra("ThankYouType"));
        assertEquals(app.getString(R.string.thank_you_we_are_right), text(t, R.id.textThankYou));
        assertEquals("1.25 in", text(t, R.id.textRainfallTotal));
    }

    @Test
    public void wrongSendsMeasurementOrEstimate() throws Exception {
        YourLocationActivity a = located();
        a.findViewById(R.id.buttonWrong).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(1.25, i.getDoubleExtra("RainfallTotal", 0), 0);
        assertEquals(-88.95, i.getDoubleExtra("longitude", 0), 0);
        String id = i.getStringExtra("report_id");
        // The report exists on the server, with an empty list, as soon as its total has been
        // answered.
        assertNotNull(server.feedbackFor(id));
        int[] button = {R.id.buttonMeasured, R.id.buttonEstimated};
        int[] thanks = {R.string.thank_you_measurement, R.string.thank_you_estimate};
        // Each pass builds a fresh screen from the same intent: k = 0 clicks Measured and expects
        // quality 1.0, and k = 1 clicks Estimated and expects 2.0. Feedback for the report
        // accumulates, so get(k) is the entry just posted.
        for (int k = 0; k < 2; k++) {
            SubmitMeasurementActivity s = Robolectric.buildActivity(SubmitMeasurementActivity.class, i).setup().get();
            assertEquals("1.25 in", text(s, R.id.textRainfallTotal));
            ((SeekBar) s.findViewById(R.id.rainGaugeSeekBar)).setProgress(250);
            // Progress counts hundredths of an inch: 250 gives 2.50 in, half of the 5 in gauge.
            assertEquals("2.50 in", text(s, R.id.textRainfallTotal));
            assertEquals((int) (full(s) * 2.5 / 5), water(s));
            s.findViewById(button[k]).performClick();
            LocalApi.await(s::isFinishing);
            assertEquals(k + 1.0, server.feedbackFor(id).get(k).get("feedback_quality"));
            assertEquals(2.5, server.feedbackFor(id).get(k).get("feedback_rainfall"));
            assertEquals(app.getString(thanks[k]), text(next(s, ThankYouActivity.class), R.id.textThankYou));
        }
        // The server answers an unknown report id with 404, so submitting must show the feedback
        // error, and retrying must show it again without closing the screen.
        SubmitMeasurementActivity s = Robolectric.buildActivity(SubmitMeasurementActivity.class,
                new Intent(i).putExtra("report_id", "gone")).setup().get();
        s.findViewById(R.id.buttonMeasured).performClick();
        awaitDialog(null, R.string.network_error_feedback_message);
        AlertDialog first = dialog();
        first.getButton(BUTTON_POSITIVE).performClick();
        awaitDialog(first, R.string.network_error_feedback_message);
        assertFalse(s.isFinishing());
    }

    @Test
    public void centimetresFromSettingsRedrawGauge() throws Exception {
        YourLocationActivity a = located();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity st = next(a, SettingsActivity.class);
        // Runs the queued fragment work so the preference fragment can be found.
        idle();
        ((ListPreference) ((PreferenceFragment) st.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("units_list")).setValue("cm");
        idle();
        // 1.25 in * 2.54 = 3.175 cm, shown to two places as 3.18; the gauge now spans 10 cm, so
        // the water is 3.175 / 10 of full.
        assertEquals("3.18 cm", text(a, R.id.textRainfallTotal));
        assertEquals((int) (full(a) * (1.25 * 2.54) / 10), water(a));
    }

    @Test
    public void failuresOfferRetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the no-network attempt.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        YourLocationActivity a = open();
        // Three attempts follow in turn: no active network, then the network back but the API
        // stopped, then the API restarted. Each failure must raise a new network error dialog
        // whose positive button retries.
        awaitDialog(null, R.string.network_error_message);
        AlertDialog d = dialog();
        shadowOf(cm).setActiveNetworkInfo(network);
        LocalApi.stop();
        d.getButton(BUTTON_POSITIVE).performClick();
        awaitDialog(d, R.string.network_error_message);
        d = dialog();
        server = LocalApi.start();
        d.getButton(BUTTON_POSITIVE).performClick();
        LocalApi.await(() -> a.findViewById(R.id.buttonRight).isEnabled());
        assertEquals("1.25 in", text(a, R.id.textRainfallTotal));
        // With the API stopped, Right must fail to post feedback; the finally restarts the API
        // even if the dialog never appears.
        LocalApi.stop();
        try {
            a.findViewById(R.id.buttonRight).performClick();
            awaitDialog(d, R.string.network_error_feedback_message);
        } finally {
            LocalApi.start();
        }
        // The negative button closes the dialog but must leave the screen open.
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        assertFalse(dialog().isShowing());
        // A Play services connection failure that the user resolves connects again.
        YourLocationActivity c = Robolectric.buildActivity(YourLocationActivity.class).create().get();
        // c is only created, not started; the result for the resolve-connection request code alone
        // must bring it to an enabled Right button.
        c.onActivityResult(app.getResources().getInteger(R.integer.request_code_resolve_connection_failed),
                Activity.RESULT_OK, null);
        LocalApi.await(() -> c.findViewById(R.id.buttonRight).isEnabled());
    }

    @Test
    public void permissionDeniedOrOutsideUsStops() throws Exception {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        YourLocationActivity a = open();
        idle();
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED, one entry for each requested permission.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {-1, -1});
        awaitDialog(null, R.string.location_permission_error_message);
        // Location is allowed again, but the geocoded country is now Canada, which must lead to
        // the US error dialog.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Places.country = "Canada";
        Places.code = "CA";
        // Taken before b opens, so the wait requires the US dialog to be a new one.
        AlertDialog d = dialog();
        YourLocationActivity b = open();
        awaitDialog(d, R.string.US_error_message);
        // No rainfall is asked for behind the exit-only dialog.
        Thread.sleep(500);
        idle();
        assertFalse(b.findViewById(R.id.buttonRight).isEnabled());
        assertFalse(text(b, R.id.textProgressMessage).isEmpty());
        assertTrue(dialog().isShowing());
        // The positive button is hidden, so exit is the only choice, and it finishes b.
        assertFalse(dialog().getButton(BUTTON_POSITIVE).isShown());
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(b.isFinishing());
        // On a Spanish device the United States is told by its code, and the point keeps its '.'.
        Locale before = Locale.getDefault();
        // Locale.setDefault is JVM-wide, so the finally restores it for the tests that follow.
        Locale.setDefault(new Locale("es", "ES"));
        try {
            Places.country = "Estados Unidos";
            Places.code = "US";
            assertEquals("1.25 in", text(located(), R.id.textRainfallTotal));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void rules() throws Exception {
        // With no cached fix the total follows the next location update.
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, null);
        YourLocationActivity a = open();
        shadowOf(lm).simulateLocation(l);
        LocalApi.await(() -> a.findViewById(R.id.buttonRight).isEnabled());
        // Drives the gauge of a directly with chosen totals.
        RainGaugeHelper h = new RainGaugeHelper();
        h.attach(a);
        // Forces a fresh measure after attach, so m below is the laid-out height.
        a.findViewById(R.id.rainGauge).requestLayout();
        idle();
        int m = a.findViewById(R.id.rainGauge).getMeasuredHeight(), full = (int) (m * 0.95);
        double[] in = {1.25, 5, 0.01, 0, -1};
        // Expected heights for totals in inches: 1.25 gives a quarter of full, 5 gives full, and
        // 0.01 gives 1.5% of m rather than its tiny share of full. Both 0 and -1 give nothing.
        // With m = 800, full is 760, and the 1.25 and 0.01 cases give 190 and 12.
        int[] inH = {(int) (full * 1.25 / 5), full, (int) (m * 0.015), 0, 0};
        for (int k = 0; k < in.length; k++) {
            h.setRainfall(in[k]);
            assertEquals(inH[k], water(a));
        }
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("units_list", "cm").commit();
        h.setRainfall(1.25);
        assertEquals((int) (full * (1.25 * 2.54) / 10), water(a));
        // 3.94 in is 10.0076 cm, just past the 10 cm scale, yet it still gives full, so the height
        // is capped.
        h.setRainfall(3.94);
        assertEquals(full, water(a));
        assertEquals("3.18 cm", RainGaugeUtils.formatRainfall(a, 1.25, true));
        // Without units the value is still converted: 0.1 in is 0.254 cm, shown as 0.25.
        assertEquals("0.25", RainGaugeUtils.formatRainfall(a, 0.1, false));
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("units_list", "in").commit();
        assertEquals("1.25 in", RainGaugeUtils.formatRainfall(a, 1.25, true));
        assertEquals("0.10", RainGaugeUtils.formatRainfall(a, 0.1, false));
        // Progress 1 is 0.01 in, and here the plain proportion of full is expected, with no 1.5%
        // floor.
        SubmitMeasurementActivity s = Robolectric.buildActivity(SubmitMeasurementActivity.class).setup().get();
        ((SeekBar) s.findViewById(R.id.rainGaugeSeekBar)).setProgress(1);
        assertEquals((int) (full(s) * 0.01 / 5), water(s));
        // Calendar months start at 0, so month 5 is June.
        Calendar c = new GregorianCalendar(2024, 5, 3, 14, 5);
        assertEquals("Jun 3, 2024 2:05 PM", RainGaugeUtils.formatTimestamp(c));
    }
}
