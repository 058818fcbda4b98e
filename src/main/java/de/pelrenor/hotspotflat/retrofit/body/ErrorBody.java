/*
 * Turns the error body of a Retrofit response into a Throwable carrying a numeric code and a
 * message, so it can be passed along as an error. Unreadable or malformed bodies become a
 * localized unknown-error instance with code 0.
 */
package de.pelrenor.hotspotflat.retrofit.body;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.IPassApplication;

import java.io.IOException;

import retrofit2.Response;

public class ErrorBody extends Throwable {
    @SerializedName("code")
    private int code;
    @SerializedName("message")
    private String message;

    public ErrorBody(String e, int code) {
        this.code = code;
        message = e;
    }

    private static final Gson gson = new Gson();

    public static ErrorBody parseError(Response response) {
        // Returns null, not an error object, when there is no response or it has no error body, so
        // callers must check for null.
        if (response == null || response.errorBody() == null)
            return null;

        try {
            // The error body stream can be consumed only once, so it should not be read again
            // elsewhere; an empty body makes Gson return null.
            return gson.fromJson(response.errorBody().string(), ErrorBody.class);
        } catch (IOException | JsonParseException e) {
            // If the body cannot be read or parsed, a localized generic error with code 0 is returned.
            return new ErrorBody(IPassApplication.getContext().getString(R.string.unknown_error), 0);
        }
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the parsed or constructor-given field, because the Throwable detail message is never
     * set here.
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Produces JSON-like text; for example, code 404 with message Not found gives {code:404,
     * message:"Not found"}.
     */
    @Override
    public String toString() {
        return "{" +
                "code:" + code +
                ", message:" + '"' + message + '"' +
                '}';
    }
}
