/*
 * Fetches vehicles on a background thread behind a progress dialog, then fills the selector's
 * list. A non-null filter runs a search, and a null one loads the user's vehicles. The outcome
 * travels in the vehicles field rather than the return value. When the selector is not finishing,
 * a null list shows an error dialog whose retry runs a fresh task with the same arguments. A list
 * is handed to updateList, which in the Agatha app may trim it or explain an empty result before
 * binding the adapter.
 */
package com.pridatra.agatha.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.adapters.VehicleListAdapter;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.VehicleApi;

import java.util.List;

/**
 * Async call for vehicles.
 */
class VehicleLoadTask extends AsyncTask<Void, Void, Void> {

    final VehicleSelectorActivity selectorActivity;
    final String filter;
    Activity activity;
    DeviceInfo deviceInfo;
    /**
     * Stays null when the API throws, which showResult treats as a failed load.
     */
    List<Vehicle> vehicles;
    ProgressDialog progressDialog;
    LayoutInflater inflater;

    public VehicleLoadTask(VehicleSelectorActivity selectorActivity, Activity activity, DeviceInfo deviceInfo, String vehicleSearchFilter) {

        this.selectorActivity = selectorActivity;
        this.activity = activity;
        this.deviceInfo = deviceInfo;
        this.filter = vehicleSearchFilter;

        inflater = activity.getLayoutInflater();

    }

    @Override
    protected void onPreExecute() {

        // Only null counts as no filter here, so an empty filter still shows the searching
        // message; later, updateList treats that empty filter as no filter and shows the
        // no-recent-vehicles message for zero results.
        String message = (filter != null) ? activity.getString(R.string.vehicle_selection_searching_vehicles) : activity
                .getString(R.string.loading);
        progressDialog = ProgressDialog.show(activity, null, message);
    }

    @Override
    protected Void doInBackground(Void... args) {

        try {

            // A non-null filter runs a search. A null filter loads the recently driven vehicles
            // through getUserVehicles() instead.
            if (filter != null) {

                // 21 is one above the 20 that updateList keeps, so trimExtraResult's single
                // removal leaves 20.
                vehicles = new VehicleApi(selectorActivity.getApplicationContext()).searchVehicles(filter, 21);

            } else {

                vehicles = new VehicleApi(selectorActivity.getApplicationContext()).getUserVehicles();
            }

        } catch (ApiException e) {
            // show error screen
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        showResult(aVoid);

    }

    protected void showResult(Void aVoid) {

        // All UI work is skipped once the selector is finishing.
        if (selectorActivity != null && !selectorActivity.isFinishing()) {

            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.cancel();
            }
            if (vehicles == null) {
                AppUtils.showErrorDialog(
                        activity,
                        activity.getString(R.string.retry),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A new task is built because an AsyncTask instance can be
                                // executed only once.
                                new VehicleLoadTask(selectorActivity, activity, deviceInfo, filter).execute();
                            }
                        },
                        activity.getString(R.string.ok),
                        null);
            } else {
                updateList();
            }

        }
    }

    private void updateList() {

        // Counted before any trimming, so 21 results take the trim branch and end as 20 rows.
        int vehicleCount = vehicles.size();
        hideEmptyViews();
        // The size limit and the empty-result dialogs apply only in the Agatha app; other apps
        // bind the list as returned.
        if (AppUtils.isAgathaApp(selectorActivity)) {

            if (vehicleCount > 20) {
                trimExtraResult();
            } else if ((vehicleCount == 0) && (!TextUtils.isEmpty(filter))) {
                showMessageDialog(R.string.vehicles_no_results, R.string.vehicles_decrease_search_filter);
            } else if (vehicleCount == 0) {
                showMessageDialog(R.string.vehicles_no_recent_title, R.string.vehicles_no_recent_message);
            }

        }
        // The adapter gets the same list object that getVehicle indexes, so positions match after
        // trimming.
        ListView vehicleList = activity.findViewById(R.id.vehicles_list);
        vehicleList.setAdapter(new VehicleListAdapter(activity, vehicles));
    }

    public Vehicle getVehicle(int position) {
        return vehicles.get(position);
    }

    private void showMessageDialog(int titleId, int messageId) {

        // Hides the hint and empty view so only the dialog explains the empty result.
        hideEmptyViews();
        AlertDialog.Builder builder = new AlertDialog.Builder(selectorActivity);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setNeutralButton(R.string.ok, null);
        builder.show();

    }

    private void trimExtraResult() {

        selectorActivity.searchHintText.setVisibility(View.VISIBLE);
        selectorActivity.searchHintText.setText(selectorActivity.getString(R.string.vehicles_increase_search_filter));

        // Drops exactly one item, the last.
        vehicles.remove(vehicles.size() - 1);

    }

    private void hideEmptyViews() {

        selectorActivity.searchHintText.setVisibility(View.GONE);
        selectorActivity.emptyView.setVisibility(View.GONE);
    }

}
