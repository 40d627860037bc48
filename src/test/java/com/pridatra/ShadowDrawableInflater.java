/*
 * A Robolectric shadow of DrawableInflater's constructor: it swaps the system class loader for the
 * one that loaded DrawableInflater, then runs the real constructor.
 */
package com.pridatra;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Resources made by the old public constructor (appcompat's TintResources, which every
 * ActionBarActivity hands out) inflate class-named drawables, such as a ProgressDialog's spinner,
 * through the system class loader. On a device that loader holds the framework; under Robolectric
 * it holds an uninstrumented copy, so the drawable "is not a Drawable". Use the sandbox's loader.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {
    /**
     * The inflater being built, which Robolectric injects so the real constructor can run on it.
     */
    @RealObject
    private DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources res, ClassLoader classLoader) {
        // Only the system loader is replaced; any other loader is passed through unchanged.
        ClassLoader loader = classLoader == ClassLoader.getSystemClassLoader() ? DrawableInflater.class.getClassLoader() : classLoader;
        // The real constructor still runs with the chosen loader, so apart from the loader the
        // inflater behaves as the framework one does.
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, res), ClassParameter.from(ClassLoader.class, loader));
    }
}
