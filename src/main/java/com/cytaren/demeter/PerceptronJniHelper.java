/*
 * Native entry points that train a perceptron and query its predictions or trained state.
 */
package com.cytaren.demeter;

public class PerceptronJniHelper {

	public native int train(PerceptronParams params);
	
	public native double[] predict(PerceptronParams params);

	public native int isTrained(int perceptronID);
}
