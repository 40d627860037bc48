/*
 * Shows the most recent clearance transaction for the current vehicle as a list of label/value
 * rows under a colored instruction header. onCreate enables the action bar's up button and then
 * calls loadTransaction. loadTransaction reads the transaction and vehicle from the session store
 * and fills the parallel labels and values arrays, the header background and the instruction text.
 * setupList then attaches the list adapter, and bindHeader styles the header from those fields.
 * Both the home button and close finish the activity.
 */
package com.pridatra.agatha.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.Vehicle;

import java.text.DateFormat;

/**
 * Displays a list of attributes from the most recent transaction.
 */
public class TransactionDetailsActivity extends ActionBarActivity
{
    /**
     * Parallel arrays: the value at index i belongs to the label at index i. After loadTransaction
     * both hold 2, 4 or 6 entries, matching each other.
     */
    String[] labels;
    String[] values;

    /**
     * Holds a drawable resource id. bindHeader compares it with the three gradient ids to pick
     * text and shadow colors.
     */
    private int headerBackground;
    private String instructionText;


    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.transaction_details);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // loadTransaction must run first, because setupList and bindHeader are called after it and
        // bindHeader reads the header fields it sets.
        loadTransaction();
        setupList();
        bindHeader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;

        // Only the home/up item is handled here: it logs a menu event and then finishes. Any other
        // item goes to the superclass, whose result is returned.
        switch (item.getItemId())
        {
            case android.R.id.home:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "transaction_details_menu_home");
                finish();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AppboyHelper.displayInAppMessage(this);
    }

    @Override
    protected void onStop()
    {
        AppboyHelper.startSession(this);
        super.onStop();
    }

    private void loadTransaction()
    {
        ClearanceTransaction recentTransaction = SessionStore.getInstance(this).getMostRecentInstruction();
        // Uses the default locale's date-time style, so the first value's text varies by device
        // locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        Vehicle vehicle = SessionStore.getInstance(this).getCurrentVehicle();

        // A transaction counts as present only when there is a current vehicle, a transaction and
        // a nonzero timestamp. Otherwise the grey "No Recent Activity" placeholder is shown.
        if (vehicle != null && recentTransaction != null && 0 != recentTransaction.timestamp)
        {
            // Heads-up mode and expired trials show only date and location, without an instruction.
            if (vehicle.isHeadsupMode() || vehicle.isTrialExpired())
            {
                labels = new String[] { getString(R.string.transaction_clearance_date), getString(R.string.transaction_clearance_service_site_location) };
                values = new String[] { dateFormat.format(recentTransaction.timestamp), recentTransaction.serviceSiteLocation };
                // A BYPASS command gives the green header and any other command gives white. For
                // example, BYPASS becomes gradient_green, which bindHeader renders with white text
                // and a green emboss. The same rule repeats in each branch below.
                headerBackground = (recentTransaction.command == ClearanceTransaction.Commands.BYPASS) ? R.drawable.gradient_green : R.drawable.gradient_white;
                instructionText = recentTransaction.instructionToDriver;
                instructionText = "";
            }
            else if (vehicle.isTrialMode()) // Trial mode: no carrier or unit name
            {
                // This branch is reached only if the vehicle is neither heads-up nor
                // trial-expired. A trial vehicle that has expired therefore gets the two-row
                // layout above.
                labels = new String[] { getString(R.string.transaction_clearance_date), getString(R.string.transaction_clearance_vehicle_licence_plate), getString(R.string.transaction_clearance_service_site_location), getString(R.string.transaction_clearance_sris_vehicle_id) };
                values = new String[] { dateFormat.format(recentTransaction.timestamp), recentTransaction.vehicleLicensePlate, recentTransaction.serviceSiteLocation, recentTransaction.sris_Trans };
                headerBackground = (recentTransaction.command == ClearanceTransaction.Commands.BYPASS) ? R.drawable.gradient_green : R.drawable.gradient_white;
                instructionText = recentTransaction.instructionToDriver;
            }
            else
            {
                // Full mode shows six rows: date, carrier, unit name, plate, location and ID.
                labels = new String[] { getString(R.string.transaction_clearance_date), getString(R.string.transaction_clearance_carrier), getString(R.string.transaction_clearance_vehicle_unit_name), getString(R.string.transaction_clearance_vehicle_licence_plate), getString(R.string.transaction_clearance_service_site_location), getString(R.string.transaction_clearance_sris_vehicle_id) };
                values = new String[] { dateFormat.format(recentTransaction.timestamp), recentTransaction.carrierName, recentTransaction.vehicleUnitName, recentTransaction.vehicleLicensePlate, recentTransaction.serviceSiteLocation, recentTransaction.sris_Trans };
                headerBackground = (recentTransaction.command == ClearanceTransaction.Commands.BYPASS) ? R.drawable.gradient_green : R.drawable.gradient_white;
                instructionText = recentTransaction.instructionToDriver;
            }
        }
        else
        {
            labels = new String[] { getString(R.string.transaction_clearance_date), getString(R.string.transaction_clearance_service_site_location) };
            // Dashes keep one value per label so the two arrays stay the same length.
            values = new String[] { "-", "-" };
            headerBackground = R.drawable.gradient_grey;
            instructionText = "No Recent Activity";
        }
    }

    private void bindHeader()
    {
        TextView view = (TextView)findViewById(R.id.header_instruction);
        view.setText(instructionText);

        // The emboss is a near-zero-radius shadow offset one pixel upward, tinted to match the
        // background. White text is used on green and grey, black on white. The background is set
        // after the branches, even for an id none of them matches.
        if (headerBackground == R.drawable.gradient_green)
        {
            view.setShadowLayer(0.01f, 0f, -1f, getResources().getColor(R.color.green_emboss));
            view.setTextColor(Color.WHITE);
        }
        else if (headerBackground == R.drawable.gradient_white)
        {
            view.setShadowLayer(0.01f, 0f, -1f, getResources().getColor(R.color.white_emboss));
            view.setTextColor(Color.BLACK);
        }
        else if (headerBackground == R.drawable.gradient_grey)
        {
            view.setShadowLayer(0.01f, 0f, -1f, getResources().getColor(R.color.grey_emboss));
            view.setTextColor(Color.WHITE);
        }
        view.setBackgroundResource(headerBackground);
    }

    private void setupList()
    {
        // The adapter is built with this activity.
        TransactionDetailsAdapter adapter = new TransactionDetailsAdapter(this);
        ListView list = (ListView)findViewById(R.id.transaction_details_list_items);
        list.setAdapter(adapter);
    }

    /**
     * The View argument is unused; the call just finishes the activity.
     */
    public void close(View v)
    {
        finish();
    }
}
