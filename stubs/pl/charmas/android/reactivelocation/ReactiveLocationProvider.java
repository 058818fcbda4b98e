// Stand-in for android-reactive-location (RxJava 1; not served by Maven Central): its geocoding
// members as Observables over android.location.Geocoder.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

public class ReactiveLocationProvider {
    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    public Observable<List<Address>> getReverseGeocodeObservable(final double latitude, final double longitude, final int maxResults) {
        return Observable.fromCallable(new Callable<List<Address>>() {
            @Override
            public List<Address> call() throws Exception {
                return new Geocoder(context).getFromLocation(latitude, longitude, maxResults);
            }
        });
    }

    public Observable<List<Address>> getGeocodeObservable(final String locationName, final int maxResults) {
        return Observable.fromCallable(new Callable<List<Address>>() {
            @Override
            public List<Address> call() throws Exception {
                return new Geocoder(context).getFromLocationName(locationName, maxResults);
            }
        });
    }
}
