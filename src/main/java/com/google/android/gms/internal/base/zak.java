/*
 * Fixes g's type parameters to Object and Drawable and passes 10 to its constructor.
 */
package com.google.android.gms.internal.base;

import a.b.f.f.g;

import android.graphics.drawable.Drawable;

public final class zak extends g<Object, Drawable> {

    public zak() {
        super(10);
    }
}
