package com.sollevel.events;

import android.content.Intent;

/*
 * Provides an intent.
 *
 */
public interface IntentSource {

    /**
     * Lets a source supply an Android Intent.
     */
    Intent getIntent();
}
