package com.lorsavia.android.BrightSparksApp.adapters;

/**
 * The adapter of an issue's pages.
 */
public class PageAdapter {
}
