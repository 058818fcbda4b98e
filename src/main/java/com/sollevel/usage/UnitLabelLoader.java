/*
 * Reads the byte-through-terabyte unit label strings from the given context's resources at
 * construction and keeps only the context.
 */
package com.sollevel.usage;

import android.content.Context;

import app.resources.StringRes;

public class UnitLabelLoader {

    private Context context;
    
    public UnitLabelLoader(Context context) {

        this.context = context;
        
        // loads the unit labels; the values are not kept
        String dummy;
        // The first read goes through the parameter and the rest through the field; both hold the
        // same context.
        dummy = context.getResources().getString(StringRes.bite);
        dummy = this.context.getResources().getString(StringRes.kilobyte);
        dummy = this.context.getResources().getString(StringRes.megabyte);
        dummy = this.context.getResources().getString(StringRes.gigabyte);
        dummy = this.context.getResources().getString(StringRes.terabyte);
    }
}
