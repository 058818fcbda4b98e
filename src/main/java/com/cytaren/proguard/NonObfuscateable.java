package com.cytaren.proguard;

/**
 * Marker for classes whose names and fields ProGuard must keep (gson and JNI map them by name).
 */
public interface NonObfuscateable
{
}
