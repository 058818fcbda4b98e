/*
 * Switch that decides whether cellular responses are cached.
 */
package com.sollevel.themis.consts;

public enum EnumKronosState
{
    use,
    doNotUse
}
