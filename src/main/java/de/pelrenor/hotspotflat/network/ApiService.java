package de.pelrenor.hotspotflat.network;

import de.pelrenor.hotspotflat.model.UserProfile;
import de.pelrenor.hotspotflat.retrofit.body.ApiResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * The account API: log in by email and password, or by the user reference key from the email link.
 */
public interface ApiService {
    /**
     * Both calls send form-encoded fields; the Observable makes the request only once it is
     * subscribed.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<ApiResponse<UserProfile>> login(@Field("email") String email, @Field("password") String password);

    /**
     * Sends the reference key alone, with no password.
     */
    @FormUrlEncoded
    @POST("autologin")
    Observable<ApiResponse<UserProfile>> autoLogin(@Field("userReferenceKey") String userReferenceKey);
}
