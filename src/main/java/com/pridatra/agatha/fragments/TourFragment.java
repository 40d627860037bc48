/*
 * Shows one tour page by inflating the layout whose resource id arrives in the fragment arguments
 * under the key "layout".
 */
package com.pridatra.agatha.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridatra.agatha.R;

public class TourFragment extends Fragment {

    protected int layoutResId = R.layout.tour_fragment_1;

    boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be set before the fragment is created, and this always replaces the
        // default layout id; a Bundle without "layout" yields 0 here.
        this.layoutResId = getArguments().getInt("layout");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(layoutResId, container, false);
        }
}
