/*
 * Lists vehicles loaded by VehicleLoadTask and lets the user filter them, pick one as the
 * session's current vehicle, or open TripPhotoActivity to photograph one. Every load creates a new
 * task and replaces searchTask: an unfiltered load runs on each onStart and from the reset menu
 * item, and a filtered one runs from the keyboard search action or the search button. A list
 * position is turned into a vehicle through whichever task is in searchTask, so selections resolve
 * against the most recent load. After a selection, the staging environment moves on to
 * StagingDashboardActivity; otherwise the screen just finishes.
 */
package com.pridatra.agatha.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;

public class VehicleSelectorActivity extends ActionBarActivity {

    private static String logTag = "VehicleSelectorActivity";

    TextView listTypeLabel;
    EditText filterEdit;
    InputMethodManager inputMethodManager;
    TextView emptyView;
    TextView searchHintText;

    /**
     * Read from the session in onCreate and passed to every VehicleLoadTask; onCreate always runs
     * before the first load in onStart.
     */
    DeviceInfo deviceInfo;
    /**
     * First set by the startSearch call in onStart, which runs before the user can tap a row, so
     * storeVehicle finds it set.
     */
    VehicleLoadTask searchTask;
    Vehicle selectedVehicle;
    SessionStore vehicleManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.init(getApplicationContext());

        setContentView(R.layout.vehicle_selector);

        getSupportActionBar().setTitle(R.string.vehicle_selector_page_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initViews must run before updateListTitle, because it assigns listTypeLabel.
        initViews();
        updateListTitle();
        setupFilterListeners();

        vehicleManager = SessionStore.getInstance(this);
        deviceInfo = vehicleManager.getCurrentDevice();

        ((ListView)findViewById(R.id.vehicles_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, final View view , int position, final long id) {
                selectVehicle(position);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppboyHelper.displayInAppMessage(this);
        // Runs each time the screen becomes visible again, for example when coming back from
        // TripPhotoActivity, so the list reloads without a filter.
        startSearch();
    }

    @Override
    protected void onStop() {
        AppboyHelper.startSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Event handler triggered when user selects one of the displayed vehicles
     * @param position position of the selected row
     */
    private void selectVehicle(int position) {
        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "vehicle_selector_button_vehicle_list_item_" + position);

        // Stores the vehicle first so that the next screen can read it from the session.
        storeVehicle(position);
        proceedAfterSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vehicle_selector, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            case R.id.vehicle_selector_menu_add_vehicle:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "vehicle_selector_menu_add_vehicle");
                final Intent addVehicleIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://vendor.example/contact-page/"));
                startActivity(addVehicleIntent);
                break;

            // Same unfiltered reload that onStart performs.
            case R.id.vehicle_selector_menu_reset_search:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "vehicle_selector_menu_reset_search");
                startSearch();
                break;

            case android.R.id.home:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "vehicle_selector_menu_home");
                // Finishes without setting a result.
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);

        }

        return result;
    }

    /**
     * Called from a button inside a list row; the button's parent layout is the row, and
     * getPositionForView maps it to the adapter position. The tracking name appends that position
     * with no separator, so the third row sends vehicle_selector_button_take_photo2.
     */
    public void obtainVehiclePhotoOnly(View v) {

        final ListView vehicleList = (ListView)findViewById(R.id.vehicles_list);
        final int relatedVehiclePosition = vehicleList.getPositionForView((LinearLayout)v.getParent());
        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "vehicle_selector_button_take_photo" + relatedVehiclePosition);

        storeVehicle(relatedVehiclePosition);
        final Intent tripPhotoIntent = new Intent(this, TripPhotoActivity.class);
        // Makes TripPhotoActivity hide its skip and accept buttons at start; accept shows again
        // once a photo is taken.
        tripPhotoIntent.putExtra("HIDE_SKIP_BUTTON", true);
        startActivityForResult(tripPhotoIntent, 1);
    }

    /**
     * Only request code 0 with RESULT_OK leads on; any other code or result is ignored and this
     * screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 0:
                if (resultCode == RESULT_OK) {
                    proceedAfterSelection();
                }
                break;
        }
    }

    /**
     * In staging the dashboard is started before finishing, so this screen leaves the back stack;
     * otherwise finishing returns to the caller.
     */
    private void proceedAfterSelection() {
        if (AppUtils.isStagingEnvironment()) {
            Intent intent = new Intent(getApplicationContext(), StagingDashboardActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Does nothing while the task has no vehicle list yet, and selectedVehicle then keeps its
     * earlier value; selectVehicle still proceeds afterwards.
     */
    private void storeVehicle(int position) {
        if (searchTask.vehicles != null) {
            selectedVehicle = searchTask.getVehicle(position);
            vehicleManager.setCurrentVehicle(selectedVehicle);
        }
    }

    private void initViews() {
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        filterEdit = (EditText)findViewById(R.id.vehicle_filter);
        listTypeLabel = (TextView)findViewById(R.id.vehicle_list_type);
        emptyView = (TextView)findViewById(android.R.id.empty);
        searchHintText = (TextView)findViewById(R.id.search_hint);

        // The same app check also changes the list title in updateListTitle.
        if (AppUtils.isAgathaApp(this)) {
            filterEdit.setHint(R.string.unit_number);
        }
    }

    private void updateListTitle() {
        final String titleText;
        if (AppUtils.isAgathaApp(this)) {
            titleText = getString(R.string.recent_vehicles);
        } else {
            titleText = getString(R.string.vehicles);
        }

        listTypeLabel.setText(titleText);
    }

    private void setupFilterListeners() {
        final EditText text = (EditText)findViewById(R.id.vehicle_filter);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean processed = false;
                // Only the IME search action is handled; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String search = text.getText().toString();
                    hideKeyboard(text);

                    searchVehicles(search);
                    processed = true;
                }
                return processed;
            }
        });

        // search when the search button is pressed
        final ImageButton button = (ImageButton)findViewById(R.id.vehicle_search);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((AgathaApp)getApplication()).sendButtonPressEvent(VehicleSelectorActivity.this, "vehicle_selector_button_search");

                String search = text.getText().toString();
                hideKeyboard(text);
                if (search == null && AppUtils.isAgathaApp(VehicleSelectorActivity.this)) {
                    startSearch();
                } else {
                    // Any text, including an empty string, is passed as the filter, unlike
                    // startSearch, which passes null.
                    searchVehicles(search);
                }
            }
        });
    }

    private void hideKeyboard(View text) {
        // The keyboard is hidden before the search starts, so it does not cover the list as
        // results arrive.
        inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
    }

    final void startSearch() {
        // A null filter asks VehicleLoadTask for the unfiltered list; the new task replaces the
        // old one in searchTask, so later row positions resolve against it.
        searchTask = new VehicleLoadTask(this, this, deviceInfo, null);
        searchTask.execute();
    }

    private void searchVehicles(String filter) {
        searchTask = new VehicleLoadTask(this, this, deviceInfo, filter);
        searchTask.execute();
    }
}
