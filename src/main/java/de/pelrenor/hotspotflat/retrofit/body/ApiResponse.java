/*
 * Generic envelope that Gson fills from a JSON response by field name, exposing a status id, code,
 * message and typed result through read-only getters.
 */
package de.pelrenor.hotspotflat.retrofit.body;

import com.google.gson.annotations.SerializedName;

public class ApiResponse<T> {
    @SerializedName("statusId")
    private int statusId;
    @SerializedName("message")
    private String message;
    /**
     * Because of type erasure, Gson can only build a concrete T when it is given the full
     * parameterized type; otherwise the result becomes a generic map or list.
     */
    @SerializedName("result")
    private T result;
    @SerializedName("code")
    private int code;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    public int getStatusId() {
        return statusId;
    }

}
