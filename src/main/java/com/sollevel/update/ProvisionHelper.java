/*
 * Holds no state; its constructor ignores the context it receives.
 */
package com.sollevel.update;

import android.content.Context;

public class ProvisionHelper {


    ProvisionHelper(Context _context) {

    }
}
