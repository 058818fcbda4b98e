/*
 * Authentication method constants; X8021 overrides toString to give "8021x" while its name() stays
 * "X8021", and getPremiumAuthMethods builds a new fixed-size list of five methods on each call.
 */
package com.sollevel.constants;

import java.util.Arrays;
import java.util.List;

public enum EnumAuthenticationMethod {
    Unknown,
    Other,
    FHIS,
    FHIS2,
    GIS,
    DS,
    FLT2,
    GC,
    CG,
    PRP1,
    CUSTOM,
    X8021 {
    	@Override
    	public String toString() {
    	    return "8021x";
    	}
    },
    FLT1;

    public static List<EnumAuthenticationMethod> getPremiumAuthMethods() { 
        return Arrays.asList(EnumAuthenticationMethod.GIS,
                EnumAuthenticationMethod.GC,
                EnumAuthenticationMethod.CG,
                EnumAuthenticationMethod.FLT1,
                EnumAuthenticationMethod.FLT2);
    }

}
