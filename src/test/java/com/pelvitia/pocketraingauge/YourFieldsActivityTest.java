/*
 * Drives the fields screen through MainActivity against the local API server. It covers signing
 * in, listing farms and fields with rainfall, switching units, recovering from an unreachable
 * rainfall service, logging out, and the not-signed-in and connectivity error dialogs. The tall
 * h2000dp qualifier gives the RecyclerView room to bind every row at once, which rows relies on.
 * Tests poll with LocalApi.await because rows and dialogs update asynchronously.
 */
package com.pelvitia.pocketraingauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitia.library.MFRAuthenticatorLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class YourFieldsActivityTest {
    private static final String TYPE = "com.morningfarmreport", EMAIL = "grower+local@harvestly.example";
    private Context app;
    /**
     * Robolectric's account manager shadow registers the authenticator and records addAccount
     * requests.
     */
    private ShadowAccountManager accounts;

    @Before
    public void setUp() throws Exception {
        LocalApi.start();
        app = RuntimeEnvironment.getApplication();
        accounts = shadowOf(AccountManager.get(app));
        // Registering an authenticator for TYPE lets the shadow accept addAccount calls for that
        // type.
        accounts.addAuthenticator(TYPE);
    }

    /**
     * Starts the fields screen with the exact intent that MainActivity's button sends, so any
     * extras it carries are kept.
     */
    private static ActivityController<YourFieldsActivity> open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonYourFields).performClick();
        return Robolectric.buildActivity(YourFieldsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    // Every row as shown: "Farm" or "Field rainfall", a '*' for the raindrop icon
    private static String rows(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p);
            // An unbound row returns a marker string, so a pending await keeps polling and a
            // failed assertion shows which row is missing.
            if (holder == null) {
                return "row " + p + " unbound";
            }
            View row = holder.itemView;
            TextView farm = row.findViewById(R.id.tvNameFarm);
            // Farm rows have tvNameFarm and print just the name. Field rows print the name, the
            // rainfall text, and '*' when the raindrop icon is visible.
            out.append(farm != null ? farm.getText() : ((TextView) row.findViewById(R.id.tvNameField)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvRainfall)).getText()
                    + (row.findViewById(R.id.ivRaindrop).getVisibility() == View.VISIBLE ? "*" : "")).append(';');
        }
        return out.toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    @Test
    public void signedInListsEveryFarmAndFieldWithRainfall() throws Exception {
        // Signing in first through the login activity stores the account that the fields screen
        // uses.
        MFRAuthenticatorLoginActivity login = Robolectric.buildActivity(MFRAuthenticatorLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmailAddress)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.etPassword)).setText("rain-gauge-1");
        login.findViewById(R.id.btnLogin).performClick();
        LocalApi.await(login::isFinishing);

        ActivityController<YourFieldsActivity> controller = open();
        YourFieldsActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rvYourFields);
        String loaded = "Home Farm;North 80 1.25 in*;South 40 1.25 in*;Creek Bottom 1.25 in*;Miller Place;East Quarter 0.00 in;"
                + "Sangamon Bottoms;River Field 0.35 in*;Rock River Farm;Hilltop 0.45 in*;Cedar Valley Farm;Big Field 2.10 in*;"
                + "Skunk River Farm;West 160 0.80 in*;Pasture 0.80 in*;Kearney Farm;Dry Corner No rainfall data;";
        // Rows still loading contain an ellipsis, so the list is complete once no ellipsis
        // remains.
        LocalApi.await(() -> list.getAdapter() != null && !rows(list).contains("\u2026"));
        assertEquals(loaded, rows(list));

        // Switching the units preference to cm reformats the rows. For example, Big Field's 2.10
        // in shows as 5.33 cm because 2.10 × 2.54 = 5.334.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("units_list", "cm").commit();
        LocalApi.await(() -> rows(list).contains("Big Field 5.33 cm*;"));

        // Back from settings the rows fetch again; with the rainfall service unreachable they show the error, tap retries
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop();
        Field service = YourFieldsActivity.class.getDeclaredField("apiRequests");
        service.setAccessible(true);
        Object working = service.get(activity);
        // The rainfall service is swapped through the private apiRequests field for one aimed at
        // an unreachable local port, and the working one is restored after the error shows.
        service.set(activity, ApiRequests.retrofit.newBuilder().baseUrl("http://127.0.0.1:1/").build().create(ApiRequests.class));
        controller.start().resume();
        String error = app.getString(R.string.your_fields_error_message);
        LocalApi.await(() -> rows(list).contains("Big Field " + error + ";"));
        service.set(activity, working);
        // Position 11, counted from 0 over farms and fields, is Big Field's row. Tapping it
        // retries just that row, so North 80 keeps its error.
        list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.rlListItemField).performClick();
        LocalApi.await(() -> rows(list).contains("Big Field 5.33 cm*;"));
        assertTrue(rows(list).contains("North 80 " + error + ";")); // and no raindrop left from a recycled row

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Logging out removes the account asynchronously and finishes the activity.
        LocalApi.await(() -> AccountManager.get(app).getAccountsByType(TYPE).length == 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notSignedInAsksForAccountAndErrorsOfferRetryOrClose() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the screen shows the connectivity error dialog. The original
        // network info is kept so it can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        YourFieldsActivity activity = open().get();
        LocalApi.await(() -> dialog() != null);
        assertEquals(app.getString(R.string.connectivity_error), title());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, the positive button retries. Having no account, the screen asks
        // AccountManager to add one with the POCKET_RAIN_GAUGE client option.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalApi.await(() -> accounts.peekNextAddAccountOptions() != null);
        assertEquals("POCKET_RAIN_GAUGE", accounts.getNextAddAccountOptions().getString("Client"));

        // An account whose token the server no longer takes answers 401
        Account account = new Account(EMAIL, TYPE);
        // Once the account and its stale token exist, the screen's request is refused and the
        // not-logged-in dialog appears, which is awaited by its title.
        accounts.addAccount(account);
        AccountManager.get(app).setAuthToken(account, "mfr_access_token", "stale");
        LocalApi.await(() -> title().equals(app.getString(R.string.not_logged_in_error)));
        assertEquals(app.getString(R.string.not_logged_in_error_message), String.valueOf(shadowOf(dialog()).getMessage()));
        // The negative button closes the screen.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LocalApi.await(activity::isFinishing);
    }
}
