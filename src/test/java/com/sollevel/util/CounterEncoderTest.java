package com.sollevel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CounterEncoderTest
{
    @Test
    public void encodesFixedWidthBase64AndWraps()
    {
        assertEquals("000", CounterEncoder.getEncodedCounter(0, 3));
        assertEquals("00A", CounterEncoder.getEncodedCounter(10, 3));
        assertEquals("010", CounterEncoder.getEncodedCounter(64, 3));
        assertEquals("^^^^^", CounterEncoder.getEncodedCounter(1073741823L, 5));
        // ThemisUtil stores up to 64^5, which wraps to the lowest five digits
        assertEquals("00000", CounterEncoder.getEncodedCounter(1073741824L, 5));
    }
}
