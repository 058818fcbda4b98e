package app.api.di;

import javax.inject.Singleton;

import app.hotspot.api.HotspotApi;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the hotspot API client for the server at the given base URL.
 */
public class ApiModule {

    private final String baseUrl;

    public ApiModule(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * One client per component. Retrofit's builder rejects a base URL that has a path but does not
     * end in '/'.
     */
    @Singleton
    HotspotApi provideHotspotApi() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(HotspotApi.class);
    }
}
