/*
 * Callback interface whose single method receives an OMHttpRequest when invoked.
 */
package app.net;

public interface HttpCallback {
	public void httpInterfaceCallback(OMHttpRequest request);
}
