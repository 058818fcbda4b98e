/*
 * Names the kinds of ACA request that request data can be tagged with.
 */
package com.sollevel.aca;

public enum ACARequestType {
    Undefined,
    AcaCredRequest,
    SendEmail,
    AcaCredReissueRequest,
    RsUserRetry
}
