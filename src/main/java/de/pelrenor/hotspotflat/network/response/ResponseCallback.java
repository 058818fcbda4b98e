package de.pelrenor.hotspotflat.network.response;

import de.pelrenor.hotspotflat.retrofit.body.ApiResponse;
import de.pelrenor.hotspotflat.retrofit.body.ErrorBody;

/**
 * ResponseSubscriber calls handleError for every failure and handleSuccess for each reply.
 */
public interface ResponseCallback<T> {
    void handleError(ErrorBody error);

    void handleSuccess(ApiResponse<T> response);
}
