package com.lorsavia.android.BrightSparksApp.activities;

/**
 * The pages of an issue, as printed.
 */
public class ReplicaActivity extends LorsaviaActivity {
}
