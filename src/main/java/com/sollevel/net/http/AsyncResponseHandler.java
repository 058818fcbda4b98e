package com.sollevel.net.http;

import android.os.Handler;
import android.os.Message;

/**
 * Used to intercept and handle the responses from requests through AsyncHttpClient.
 * The {@link #onSuccess(HttpResponse response)} method is designed to be
 * overriden to achieve this.
 * 
 * @see AsyncHttpClient
 */
public abstract class AsyncResponseHandler extends Handler {

    /**
     * Read when a terminal message arrives; if null, no handlers entry is removed.
     */
    protected AsyncHttpClient client;

    /**
     * Runs on the thread of this Handler's Looper. arg1 carries the request id, and values of what
     * outside 1 to 5 are ignored.
     */
    @Override
    public void handleMessage(Message message) {
        int requestId = message.arg1;

        // 1 = success, 2 = error, 3 = cancel, 4 = retry, 5 = start
        switch (message.what) {
            // Success, error and cancel end a request, so only these drop its entry from the
            // client's handlers map. Retry and start leave it registered.
            case 1:
                if (client != null && client.handlers.containsKey(requestId)) {
                    client.handlers.remove(requestId);
                }
                onSuccess((HttpResponse) message.obj);
                break;
            case 2:
                if (client != null && client.handlers.containsKey(requestId)) {
                    client.handlers.remove(requestId);
                }
                onError((HttpResponse) message.obj);
                break;
            case 3:
                if (client != null && client.handlers.containsKey(requestId)) {
                    client.handlers.remove(requestId);
                }
                onCancel((HttpResponse) message.obj);
                break;
            case 4:
                onRetry((HttpResponse) message.obj);
                break;
            case 5:
                onStart((HttpResponse) message.obj);
                break;
        }
    }

    /**
     * Optional hook. The default does nothing, so subclasses override only what they need.
     */
    public void onStart(HttpResponse response) {

    }

    /**
     * Invoked when the response has been successfully invoked
     * @param response Sever's response
     */
    public abstract void onSuccess(HttpResponse response);

    /**
     * Invoked when the response has not been successfully invoked and rise an exception
     * @param response Sever's response
     */
    public abstract void onError(HttpResponse response);

    /**
     * Invoked when the response has been cancelled
     * @param response Sever's response
     */
    public void onCancel(HttpResponse response) {
    }

    public void onRetry(HttpResponse response) {
    }

}
