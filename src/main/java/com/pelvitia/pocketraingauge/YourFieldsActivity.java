/*
 * Shows the signed-in user's farms and fields, with each field's rainfall fetched from a rainfall
 * service. onCreate wires the views and the preference listener, then loadFields asks OrgFetcher
 * for the organization tree. It flattens each farm and its fields into one FieldItem list and
 * hands that list to FieldsAdapter on the main thread. For a field with no cached value, the
 * adapter sends an asynchronous request and stores the result in rainfallByField, a cache shared
 * by the activity and the adapter. onStop clears the cache, so rows fetch again once the activity
 * is back in the foreground.
 */
package com.pelvitia.pocketraingauge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvitia.library.LibraryConfig;
import com.pelvitia.library.EnterpriseGroup;
import com.pelvitia.library.EnterpriseGroupContainer;
import com.pelvitia.library.Farm;
import com.pelvitia.library.FarmContainer;
import com.pelvitia.library.Field;
import com.pelvitia.library.FieldContainer;
import com.pelvitia.library.Organization;
import com.pelvitia.library.OrganizationContainer;
import com.pelvitia.library.AccountRemover;
import com.pelvitia.library.Organizations.OrgFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the preference listener so that a change of the units setting redraws the rainfall
 * texts already on screen.
 */
public class YourFieldsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Retrofit service used by fetchRainfall for every rainfall request.
     */
    private ApiRequests apiRequests;
    private RecyclerView fieldsList;
    private RelativeLayout loadingLayout;
    /**
     * Rows in display order, each farm followed by its fields; the adapter receives this same list
     * object.
     */
    private ArrayList<FieldItem> fields;
    /**
     * Rainfall keyed by farm or field uuid, passed by reference to the adapter; a stored -1 is
     * shown as missing rainfall.
     */
    private HashMap<String, Double> rainfallByField;

    //==============================================================================================
    // Creating Activity
    //==============================================================================================

    public YourFieldsActivity() {
        // Built in the constructor, so the service exists before any adapter can call
        // fetchRainfall.
        apiRequests = ApiRequests.retrofit.create(ApiRequests.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_fields);
        // Runs before loadFields, so the library is configured by the time OrgFetcher is called.
        LibraryConfig.initialize(LibraryConfig.Client.POCKET_RAIN_GAUGE, MainActivity.environment, this);
        RainGaugeUtils.applyTheme(this);
        RainGaugeUtils.applyCompatTheme(this);
        loadingLayout = (RelativeLayout) findViewById(R.id.rlLoadingAnimation);
        fieldsList = (RecyclerView) findViewById(R.id.rvYourFields);
        // The capacity of 2 is only a starting size; the list grows as rows are added.
        fields = new ArrayList<>(2);
        rainfallByField = new HashMap<>();
        // Paired with the unregister call in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        loadFields();
    }

    private void loadFields() {
        OrgFetcher.fetch(this, new OrgFetcher.OrgCallback() {
            @Override
            public void onResult(final OrgFetcher.OrgStatus status, OrganizationContainer data) {
                // Status results are handled on the main looper because they show dialogs or
                // finish the activity; a status not matched by the switch does nothing.
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (status)  {
                            case NOT_LOGGED_IN:
                                // Whatever the label, the positive button of every error dialog
                                // runs loadFields again.
                                showErrorDialog(R.string.not_logged_in_error, R.string.not_logged_in_error_message, R.string.log_in, R.string.mfr_button_cancel);
                                return;
                            case CONNECTIVITY_ERROR:
                                showErrorDialog(R.string.connectivity_error, R.string.connectivity_error_message, R.string.mfr_button_try_again, R.string.mfr_button_cancel);
                                return;
                            case REQUEST_ERROR:
                                showErrorDialog(R.string.request_error, R.string.request_error_message, R.string.mfr_button_try_again, R.string.mfr_button_cancel);
                                return;
                            case SERVER_ERROR:
                                showErrorDialog(R.string.server_error, R.string.server_error_message, R.string.mfr_button_try_again, R.string.mfr_button_cancel);
                                return;
                            case AUTHENTICATOR_ERROR:
                                showErrorDialog(R.string.authenticator_error, R.string.authenticator_error_message, R.string.mfr_button_try_again, R.string.mfr_button_cancel);
                                return;
                            case CANCELED:
                                // A canceled fetch closes the screen without any dialog.
                                finish();
                                return;
                        }
                    }
                });
            }

            @Override
            public void onSuccess(OrganizationContainer data) {
                // Walks organization, enterprise group, farm, field; a null container at any level
                // is skipped, so that branch adds no rows.
                for (Organization organization : data.getOrganizations()) {
                    EnterpriseGroupContainer groups = organization.getEnterpriseGroups();
                    if (groups != null) {
                        for (EnterpriseGroup group : groups.getGroups()) {
                            FarmContainer farms = group.getFarms();
                            if (farms != null) {
                                for (Farm farm : farms.getFarms()) {
                                    // The farm header goes in before its fields, which gives the
                                    // adapter its header-then-fields order; farms keep zero
                                    // coordinates.
                                    fields.add(new FieldItem(farm.getUuid(), true, farm.getName(), 0));
                                    FieldContainer field_container = farm.getFields();
                                    if (field_container != null) {
                                        for (Field field : field_container.getFields()) {
                                            // Centroid X is passed as longitude and Y as latitude,
                                            // matching the constructor order and the POINT(lon
                                            // lat) text built in fetchRainfall.
                                            fields.add(new FieldItem(field.getUuid(), false, field.getName(), 0, field.getCentroidX(), field.getCentroidY()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Views may only be touched on the main thread, so the adapter is attached through
                // a post to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayoutManager layoutManager = new LinearLayoutManager(YourFieldsActivity.this);
                        fieldsList.setLayoutManager(layoutManager);
                        FieldsAdapter adapter = new FieldsAdapter(YourFieldsActivity.this, fields, rainfallByField);
                        fieldsList.setAdapter(adapter);
                        // The loading animation is hidden only here, so it stays up while an error
                        // dialog is shown.
                        loadingLayout.setVisibility(View.GONE);
                        fieldsList.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, true);
    }

    /**
     * All four arguments are string resource ids: dialog title, message, positive label and
     * negative label.
     */
    private void showErrorDialog(int errorMessage, int errorExplanation, int tryAgain, int cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MFRAlertDialog);
        // Not cancelable, so the user must pick retry or close.
        builder.setCancelable(false);
        builder.setTitle(errorMessage);
        builder.setMessage(errorExplanation);
        builder.setPositiveButton(tryAgain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                loadFields();
            }
        });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        // Skips the dialog when the activity is already finishing, and any exception from creating
        // or showing it is swallowed.
        if (!isFinishing()) {
            try {
                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception ignore) {}
        }
    }

    //==============================================================================================
    // Menu logic
    //==============================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_your_fields, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns true so the event counts as handled.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == R.id.action_logout) {
            // Logout removes the account and closes the screen, then still returns the superclass
            // result.
            AccountRemover.removeAccount();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    //  Handling preference change
    //==============================================================================================

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The list becomes visible only after onSuccess has set an adapter, so the cast here has
        // one to work on; rebinding makes showRainfall format the cached values in the new units.
        if (key.equals("units_list") && fieldsList.getVisibility() == View.VISIBLE) {
            FieldsAdapter adapter = (FieldsAdapter) fieldsList.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    //==============================================================================================
    // Starting and stopping
    //==============================================================================================

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is null until the first successful load; after a stop, rebinding finds the
        // cleared cache and fetches every field again.
        FieldsAdapter adapter = (FieldsAdapter) fieldsList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Emptying the shared cache forces new requests on the next bind.
        rainfallByField.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener registered in onCreate must not outlive the activity.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    //==============================================================================================
    // RecyclerView Adapter
    //==============================================================================================

    public class FieldsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Passed to RainGaugeUtils.formatRainfall when values are shown.
         */
        private final Context context;
        private final ArrayList<FieldItem> items;
        private final HashMap<String, Double> rainfallCache;
        /**
         * In-flight requests keyed by adapter position, so onViewRecycled can cancel the one
         * started for a recycled row.
         */
        private final HashMap<Integer, Call<RainfallResponse>> pendingCalls;

        public FieldsAdapter(Context c, ArrayList<FieldItem> i, HashMap<String, Double> r) {
            context = c;
            items = i;
            rainfallCache = r;
            pendingCalls = new HashMap<>();
        }

        // Public inner classes

        public class FieldViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout rowLayout;
            private TextView nameText, rainfallText;
            private ImageView raindropIcon;
            /**
             * Position of the last bind, used as the pendingCalls key; it is 0 until the holder is
             * bound.
             */
            private int position;

            public FieldViewHolder(View v) {
                super(v);
                rowLayout = (RelativeLayout) v.findViewById(R.id.rlListItemField);
                nameText = (TextView) v.findViewById(R.id.tvNameField);
                raindropIcon = (ImageView) v.findViewById(R.id.ivRaindrop);
                rainfallText = (TextView) v.findViewById(R.id.tvRainfall);
                position = 0;
            }

            public RelativeLayout getRowLayout() {
                return rowLayout;
            }
        }

        public class FarmViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rowLayout;
            private TextView nameText;

            public FarmViewHolder(View v) {
                super(v);
                rowLayout = (RelativeLayout) v.findViewById(R.id.rlListItemFarm);
                nameText = (TextView) v.findViewById(R.id.tvNameFarm);
            }

            public RelativeLayout getRowLayout() {
                return rowLayout;
            }
        }

        // RecyclerView Adapter methods

        // View type 1 is a farm header, 0 a field row
        @Override
        public int getItemViewType(int position) {
            // Both the holder type and the bind branch come from isFarm, so the casts in
            // onBindViewHolder match the holder that was created.
            FieldItem item = items.get(position);
            if (item.isFarm()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int type) {
            LayoutInflater inflater = LayoutInflater.from(vg.getContext());
            // Type 0 inflates a field row; any other type inflates a farm header.
            if (type == 0) {
                View field_view = inflater.inflate(R.layout.list_item_field, vg, false);
                return new FieldViewHolder(field_view);
            } else {
                View farm_view = inflater.inflate(R.layout.list_item_farm, vg, false);
                return new FarmViewHolder(farm_view);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder vh) {
            // Cancel a request still pending for this row
            if (vh instanceof FieldViewHolder) {
                FieldViewHolder fvh = (FieldViewHolder) vh;
                // Looks up the request by the position recorded at bind time, then removes it so
                // it cannot be cancelled twice.
                if (pendingCalls.containsKey(fvh.position)) {
                    pendingCalls.get(fvh.position).cancel();
                    pendingCalls.remove(fvh.position);
                }
            }
            // The superclass call comes after this row's request has been dealt with.
            super.onViewRecycled(vh);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int p) {
            final FieldItem item = items.get(p);
            if (item.isFarm()) {
                FarmViewHolder fvh = (FarmViewHolder) vh;
                fvh.nameText.setText(item.getName());
                // Farm headers show only a bold name, with no rainfall and no click handling.
                fvh.nameText.setTypeface(null, Typeface.BOLD);
                RainGaugeUtils.styleFarmRow(YourFieldsActivity.this, fvh);
            } else {
                final FieldViewHolder fvh = (FieldViewHolder) vh;
                // Recorded for onViewRecycled, which has no other way to find this row's request.
                fvh.position = p;
                fvh.nameText.setText(item.getName());
                // Every bind starts with the loading text at its size and no raindrop, because a
                // recycled holder may still show an earlier field's value or error.
                fvh.rainfallText.setText(R.string.your_fields_loading_message);
                fvh.rainfallText.setTextSize(18);
                fvh.raindropIcon.setVisibility(View.GONE);
                fvh.rainfallText.setTypeface(null, Typeface.BOLD);
                // A cached value is shown at once with no request; a cached 0.0, for example,
                // shows the formatted amount with the raindrop hidden.
                if (rainfallCache.containsKey(item.getFieldId())) {
                    showRainfall(fvh, rainfallCache.get(item.getFieldId()));
                } else {
                    fetchRainfall(fvh, item, p);
                }

                // The listener is replaced on each bind and captures this bind's item, holder and
                // position.
                fvh.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping retries only after a failed request
                        if (item.failed) {
                            fvh.rainfallText.setTextSize(18);
                            fvh.rainfallText.setText(R.string.your_fields_loading_message);
                            fetchRainfall(fvh, item, p);
                        }
                    }
                });

                // Styling runs after the texts are set for this bind.
                RainGaugeUtils.styleFieldRow(YourFieldsActivity.this, fvh);
            }
        }

        // Rainfall methods

        public void showRainfall(FieldViewHolder fvh, double rain) {
            // -1 means no rainfall value; only the text changes, and the raindrop stays hidden
            // from the bind reset. For example, 0 shows the amount without the raindrop, and 2.5
            // shows it with the raindrop.
            if (rain == -1) {
                fvh.rainfallText.setText(getString(R.string.your_fields_missing_rainfall));
            } else {
                fvh.rainfallText.setText(RainGaugeUtils.formatRainfall(context, rain, true));
                fvh.raindropIcon.setVisibility(rain != 0 ? View.VISIBLE : View.GONE);
            }
        }

        public void fetchRainfall(final FieldViewHolder fvh, final FieldItem item, final int p) {
            // The device's ANDROID_ID goes into the query together with the point.
            String deviceId = Settings.Secure.getString(YourFieldsActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Locale.US keeps a dot as decimal separator whatever the device locale; with four
            // decimals, longitude -93.123456 and latitude 41.5 give "POINT(-93.1235 41.5000)".
            String point = String.format(Locale.US, "POINT(%.4f %.4f)", item.getLongitude(), item.getLatitude());
            String key = RainGaugeUtils.getString("546f6b656e2064363762333661653333643866633836363862366633393736663739313233313265313365386239");
            RainfallQuery query = new RainfallQuery(deviceId, point);
            Call<RainfallResponse> call = apiRequests.getRainfallData(key, query);
            // Retrofit on Android runs these callbacks on the main thread, so they can update the
            // views directly.
            call.enqueue(new Callback<RainfallResponse>() {
                @Override
                public void onResponse(Call<RainfallResponse> finishedCall, Response<RainfallResponse> response) {
                    // The request is finished, so its entry is dropped whatever the outcome.
                    pendingCalls.remove(p);
                    if (response.isSuccessful()) {
                        item.failed = false;
                        double rain = response.body().getRainfall();
                        item.setRainfall(rain);
                        showRainfall(fvh, rain);
                        // Cached after display, so later binds of this field skip the request
                        // until onStop clears the cache.
                        rainfallCache.put(item.getFieldId(), rain);
                    } else {
                        // A non-2xx response sets the failure flag that lets a row tap retry.
                        item.failed = true;
                        // The error text uses a smaller size (14) than the loading text. The retry
                        // tap and each bind set it back to 18.
                        fvh.rainfallText.setTextSize(14);
                        fvh.rainfallText.setText(R.string.your_fields_error_message);
                    }
                }

                @Override
                public void onFailure(Call<RainfallResponse> failedCall, Throwable throwable) {
                    // Calls cancelled by onViewRecycled arrive here too and are ignored, so a
                    // recycled row is not marked as failed; its pendingCalls entry was already
                    // removed there.
                    if (!failedCall.isCanceled()) {
                        item.failed = true;
                        pendingCalls.remove(p);
                        fvh.rainfallText.setTextSize(14);
                        fvh.rainfallText.setText(R.string.your_fields_error_message);
                    }
                }
            });
            // Stored after enqueue under the bind position; a later fetch for the same position
            // replaces the entry.
            pendingCalls.put(p, call);
        }
    }

    //==============================================================================================
    // List item to display
    //==============================================================================================

    private class FieldItem {
        /**
         * Farm or field uuid, also the key into the rainfall cache.
         */
        private String fieldId;
        private boolean isFarm;
        private String name;
        private double rainfall;
        private double longitude;
        private double latitude;
        /**
         * Set by the fetch callbacks and read by the row's click listener to decide whether a tap
         * retries.
         */
        private boolean failed;

        /**
         * Used for farm headers, which have no coordinates, so longitude and latitude stay 0.
         */
        public FieldItem(String u, boolean f, String n, double r) {
            fieldId = u;
            isFarm = f;
            name = n;
            rainfall = r;
            longitude = 0;
            latitude = 0;
            failed = false;
        }

        /**
         * Used for fields, whose coordinates feed the POINT text of the rainfall query.
         */
        public FieldItem(String u, boolean f, String n, double r, double lon, double lat) {
            fieldId = u;
            isFarm = f;
            name = n;
            rainfall = r;
            longitude = lon;
            latitude = lat;
            failed = false;
        }

        public String getFieldId() {
            return fieldId;
        }

        public void setRainfall(double r) {
            rainfall = r;
        }

        public boolean isFarm() {
            return isFarm;
        }

        public String getName() {
            return name;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getLatitude() {
            return latitude;
        }
    }
}
