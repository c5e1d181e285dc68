package com.lorsavia.android.BrightSparksApp.activities;

/**
 * An article of an issue.
 */
public class ArticleActivity extends LorsaviaActivity {
}
