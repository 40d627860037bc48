package com.pridatra.agatha.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.CaseConverter;

import java.util.List;

/**
 * List adapter for Vehicle rows. One of two row layouts is chosen by AppUtils.isAgathaApp, and
 * getView fills it from the vehicle at each position. The Agatha row also shows the owner's
 * company and a unit-number label. The other row shows the unit name, passing "-" as the default
 * to CaseConverter.valueOrDefault. Both rows show the plate in upper case, the jurisdiction, and a
 * photo indicator only when the vehicle requires a photo.
 */
public class VehicleListAdapter extends ArrayAdapter<Vehicle> {
    Activity activity;
    List<Vehicle> vehicles;
    LayoutInflater inflater;

    public VehicleListAdapter(Activity activity, List<Vehicle> vehicles) {
        super(activity, getRowLayout(activity), vehicles);
        this.activity = activity;
        this.vehicles = vehicles;
        inflater = activity.getLayoutInflater();
    }

    /**
     * Both the constructor and getView use this check, so the superclass and inflated rows always
     * agree on one layout.
     */
    public static int getRowLayout(Activity activity) {
        if (AppUtils.isAgathaApp(activity)) {
            return R.layout.vehicle_bypass_row;
        } else {
            return R.layout.vehicle_toll_row;
        }
    }

    @Override
    public View getView(int pos, View v, ViewGroup vg) {
        View result = v;
        Vehicle vehicle = vehicles.get(pos);

        // Recycled rows are reused as-is, which works because every row has the same layout. Every
        // shown field is reassigned below, so no stale data carries over.
        if (result == null) {
            result = inflater.inflate(getRowLayout(activity), vg, false);
        }

        TextView vUnitName = (TextView) result.findViewById(R.id.vehicle_unit_name);
        TextView vLicense  = (TextView) result.findViewById(R.id.vehicle_license);
        TextView vState    = (TextView) result.findViewById(R.id.vehicle_jurisdiction);

        vLicense.setText(vehicle.licencePlate.toUpperCase());
        vState.setText(vehicle.jurisdiction);

        if (AppUtils.isAgathaApp(activity)) {
            TextView vCompany = (TextView) result.findViewById(R.id.vehicle_company);
            vCompany.setText(vehicle.vehicleOwner.name);
            // Example: a unitName of "12" shows as the unit_num string, a space, then "12".
            vUnitName.setText(activity.getString(R.string.unit_num) + " " + vehicle.unitName);
        } else {
            vUnitName.setText(CaseConverter.valueOrDefault(vehicle.unitName, "-"));
        }

        ImageView vCapturePhotoIndicator = (ImageView) result.findViewById(R.id.image_capture);
        // Visibility is set in both branches, so a recycled row never keeps another vehicle's
        // indicator state.
        if (vehicle.requiresPhoto()) {
            vCapturePhotoIndicator.setVisibility(View.VISIBLE);
        }
        else {
            vCapturePhotoIndicator.setVisibility(View.GONE);
        }

        // Keeps the indicator from taking focus away from the list row it sits in.
        vCapturePhotoIndicator.setFocusable(false);

        return result;
    }
}
