package com.lorsavia.android.BrightSparksApp.activities;

/**
 * The list of an issue's articles.
 */
public class ArticleListActivity extends LorsaviaActivity {
}
