package com.weldezo.flow.base;

import android.support.v7.app.ActionBar;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * Base of the finder and report screens, whose action bar can show an up button.
 */
public class BaseActivity extends RxAppCompatActivity {

    public void showBackButton() {
        // Null when the theme has no action bar, and then nothing happens.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
