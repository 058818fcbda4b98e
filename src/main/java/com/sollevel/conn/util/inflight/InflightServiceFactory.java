/*
 * Picks an InflightService by authentication method: GC and FLT2 share one implementation, and
 * FLT1 gets another. Any other method, or a null method or authService, gives null, which callers
 * must handle before use.
 */
package com.sollevel.conn.util.inflight;

import android.content.Context;

import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.inflightv2.AuthService;

public final class InflightServiceFactory {

    public static InflightService createInflightServiceInstance(EnumAuthenticationMethod method,
                                                                AuthService authService,
                                                                Context context) {
        if (method != null && authService != null) {
            switch (method) {
                case GC:
                case FLT2:
                    return new GogoInflightService(authService, context);
                case FLT1:
                    return new UnitedInflightChecker(authService, context);
            }
        }
        return null;
    }
}
