/*
 * Result holder: a trained flag that defaults to true, plus the output values.
 */
package com.cytaren.demeter;

import com.cytaren.proguard.NonObfuscateable;

public class PerceptronResponse implements NonObfuscateable{

	public boolean isPerceptronTrained = true;

	public double [] outputResponse;
}
