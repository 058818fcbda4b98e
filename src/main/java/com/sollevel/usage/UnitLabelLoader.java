package com.sollevel.usage;

import android.content.Context;

import app.common.ResString;

public class UnitLabelLoader {

    private Context context;
    
    public UnitLabelLoader(Context context) {

        this.context = context;
        
        // loads the unit labels; the values are not kept
        String dummy;
        // Each label lookup is thrown away; a missing resource would throw here, at construction
        // time.
        dummy = context.getResources().getString(ResString.bite);
        dummy = this.context.getResources().getString(ResString.kilobyte);
        dummy = this.context.getResources().getString(ResString.megabyte);
        dummy = this.context.getResources().getString(ResString.gigabyte);
        dummy = this.context.getResources().getString(ResString.terabyte);
    }
}
