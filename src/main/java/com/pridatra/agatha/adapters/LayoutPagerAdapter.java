/*
 * Pager adapter that makes one TourFragment per entry of an array of layout resource IDs. Each ID
 * is passed under the "layout" argument key, and the page count equals the array length.
 */
package com.pridatra.agatha.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pridatra.agatha.fragments.TourFragment;

public class LayoutPagerAdapter extends FragmentPagerAdapter {

    protected int[] layouts;

    public LayoutPagerAdapter(FragmentManager fm, int[] layouts) {
        super(fm);
        this.layouts = layouts;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public Fragment getItem(int pos) {
        // pos indexes the layouts array directly, so page 0 uses layouts[0].
        int layoutId = layouts[pos];

        Fragment result = new TourFragment();
        Bundle args = new Bundle();
        args.putInt("layout", layoutId);
        result.setArguments(args);

        return result;
    }
}
