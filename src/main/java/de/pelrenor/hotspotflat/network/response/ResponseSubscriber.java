package de.pelrenor.hotspotflat.network.response;

import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.retrofit.body.ApiResponse;
import de.pelrenor.hotspotflat.retrofit.body.ErrorBody;

import retrofit2.HttpException;
import rx.Subscriber;

/**
 * Hands a server reply to its callback: an HTTP error becomes the server's ErrorBody, any other
 * failure an ErrorBody with its message and code 0.
 */
public class ResponseSubscriber<T> extends Subscriber<ApiResponse<T>> {
    private final ResponseCallback<T> callback;

    public ResponseSubscriber(ResponseCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        ErrorBody error = null;
        if (e instanceof HttpException) {
            // A null from parseError falls through to the generic error below, the same as a
            // non-HTTP failure.
            error = ErrorBody.parseError(((HttpException) e).response());
        }
        if (error == null) {
            // A throwable without a message gets the unknown-error text, so handleError never sees
            // a null message. Code 0 means no server error body was read.
            String message = e.getMessage() != null ? e.getMessage()
                    : IPassApplication.getContext().getString(R.string.unknown_error);
            error = new ErrorBody(message, 0);
        }
        callback.handleError(error);
    }

    @Override
    public void onNext(ApiResponse<T> response) {
        callback.handleSuccess(response);
    }
}
