/*
 * Callback type through which an implementer receives an HttpResponse in onResponse.
 */
package com.sollevel.net.http;

public interface HttpResponseListener {
    void onResponse(HttpResponse response);
}
