package com.melrerel.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the SDK's own screens. It is a FragmentActivity so that the screens get the
 * support LoaderManager (getSupportLoaderManager).
 */
public class MelrerelBaseActivity extends FragmentActivity {

}
