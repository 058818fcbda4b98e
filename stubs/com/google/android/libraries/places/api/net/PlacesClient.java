// Stand-in for the Places SDK's PlacesClient: autocomplete by android.location.Geocoder, off the
// main thread, with the listeners called on the main thread (see Places).
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PlacesClient {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request) {
        return Tasks.call(EXECUTOR, new Callable<FindAutocompletePredictionsResponse>() {
            @Override
            public FindAutocompletePredictionsResponse call() throws Exception {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : new Geocoder(context).getFromLocationName(request.query, 5)) {
                    StringBuilder line = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (i > 0) line.append(", ");
                        line.append(address.getAddressLine(i));
                    }
                    predictions.add(new AutocompletePrediction(line.toString()));
                }
                return new FindAutocompletePredictionsResponse(predictions);
            }
        });
    }
}
