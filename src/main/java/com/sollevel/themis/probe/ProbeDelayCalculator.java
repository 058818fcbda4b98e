package com.sollevel.themis.probe;

/**
 * Utility class to determine the next delay for themis probe, using Fibonacci
 * sequence
 */
class ProbeDelayCalculator
{
    /**
     * Shared static state, so every caller advances the same sequence.
     */
    private static int delta = 5;
    private static int sequence = 5;
    /**
     * Walks fibonacci(5..9) = 5, 8, 13, 21, 34, then restarts at 5, so successive calls give 5, 8,
     * 13, 21, 34, 5, ...
     */
    static int nextFibonacciValue()
    {
        if (sequence <= 9)
        {
            delta = fibonacci(sequence);
        }
        else
        {
            delta = 5;
            sequence = 5;
        }
        sequence++;
        return delta;
    }

    private static int fibonacci(int i)
    {
        if (i <= 1)
        {
            return i;
        }
        return fibonacci(i - 1) + fibonacci(i - 2);
    }

    static void resetSequence()
    {
        sequence = 5;
        delta = 5;
    }

    // Use this method to calculate themis probe delay
    public static int getProbeDelay(boolean isGoodNetwork)
    {
        if (isGoodNetwork)
        {
            return 300000; // 5m
        }
        else
        {
            return ProbeDelayCalculator.nextFibonacciValue() * 60 * 1000;
        }
    }    
}
