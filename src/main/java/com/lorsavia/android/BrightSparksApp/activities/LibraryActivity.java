package com.lorsavia.android.BrightSparksApp.activities;

/**
 * The library of the collection's issues.
 */
public class LibraryActivity extends LorsaviaActivity {
}
