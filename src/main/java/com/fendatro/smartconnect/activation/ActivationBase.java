package com.fendatro.smartconnect.activation;

/** Base class for activation data.
 * 
 */
public abstract class ActivationBase {
	

}
