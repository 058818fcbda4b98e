/*
 * Callback both handlers implement to receive a request's status and parameters.
 */
package app.oaa.auth;

public interface ResponseListener {
    void onResponse(String status, String apiResponse, String sessionId, String requestParamsJson, int requestMode,
                    int attempt, int retryLimit);
}
