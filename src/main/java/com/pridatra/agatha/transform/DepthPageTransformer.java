package com.pridatra.agatha.transform;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The alpha, translation and scale setters used here need API 11.
 */
@SuppressLint("NewApi")
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static float minScale = 0.75f;

    @Override
    public void transformPage(View page, float position) {

        int pageWidth = page.getWidth();

        if (position < -1) { // [-Infinity,-1)

            // This page is way off-screen to the left.
            page.setAlpha(0);

        } else if (position <= 0) { // [-1,0]

            // Use the default slide transition when moving to the left page
            page.setAlpha(1);
            // This resets every property, because a page arriving from the right may still carry
            // the fade, offset and scale set below.
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);

        } else if (position <= 1) { // (0,1]

            // Fade the page out.
            page.setAlpha(1 - position);

            // Counteract the default slide transition
            page.setTranslationX(pageWidth * -position);

            // Scale the page down (between minScale and 1)
            float scaleFactor = minScale + (1 - minScale) * (1 - Math.abs(position));
            // Example: at position 0.5, scale = 0.75 + 0.25 * 0.5 = 0.875 and alpha is 0.5. At
            // position 1, scale reaches minScale.
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);

        } else { // (1,+Infinity]

            // Pages beyond one width on either side are fully transparent.
            page.setAlpha(0);
        }
    }
}
