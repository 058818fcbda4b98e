package de.pelrenor.hotspotflat.di;

import android.content.Context;

import com.weldezo.flow.connect.defaultUI.ConnectFragment;
import com.weldezo.flow.connect.defaultUI.ConnectFragmentInjector;
import com.weldezo.flow.connect.defaultUI.NetworkListAdapter;
import com.weldezo.flow.speedtest.SpeedFragment;
import com.weldezo.flow.speedtest.SpeedFragmentInjector;
import com.weldezo.flow.speedtest.format.DurationFormatter;
import com.weldezo.flow.speedtest.format.SpeedRateFormatter;

import app.activation.di.ActivationManagerFactory;
import app.activation.di.ActivationModule;
import app.core.domain.activation.ActivationService;
import app.permission.di.PermissionHelperFactory;
import app.ui.di.BasicUiHelperFactory;
import app.ui.di.DialogHelperFactory;
import app.ui.di.NetworksAdapterResourcesFactory;
import app.ui.di.UiModule;
import app.wifi.smartconnect.NetworkItem;
import app.wifi.smartconnect.SmartConnectManager;
import de.pelrenor.hotspotflat.feature.login.ActivateFragment;
import de.pelrenor.hotspotflat.feature.login.ActivateFragmentInjector;
import de.pelrenor.hotspotflat.feature.login.BaseActivateFragment;
import de.pelrenor.hotspotflat.network.ApiService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application's object graph, wired by hand: one account API client, one activation service
 * and the started smart-connect manager, handed to the screens that ask for them.
 */
public class ApplicationComponent {
    private final ApiService apiService;
    private final ActivationService activationService;
    private final SmartConnectManager smartConnectManager;
    private final UiModule uiModule;

    public ApplicationComponent(Context context, String accountApiUrl, UiModule uiModule, SmartConnectManager smartConnectManager) {
        // One API client for the whole graph. Gson reads the bodies and the RxJava adapter lets
        // ApiService methods return observables. Retrofit rejects a base URL whose path does not
        // end in '/'.
        this.apiService = new Retrofit.Builder()
                .baseUrl(accountApiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(ApiService.class);
        // Built once, so every ActivateFragment shares this activation service.
        this.activationService = new ActivationManagerFactory(new ActivationModule(context)).get();
        this.uiModule = uiModule;
        this.smartConnectManager = smartConnectManager;
    }

    public void inject(ActivateFragment fragment) {
        // Both login fragments get the same API client instance.
        ActivateFragmentInjector.injectApiService(fragment, apiService);
        ActivateFragmentInjector.injectActivationManager(fragment, activationService);
    }

    public void inject(BaseActivateFragment fragment) {
        // The same client is stored under the name loginService.
        ActivateFragmentInjector.injectLoginService(fragment, apiService);
    }

    /**
     * Only the connection manager is shared. The dialog, permission and UI helpers and the adapter
     * are new for each injected fragment.
     */
    public void inject(ConnectFragment fragment) {
        ConnectFragmentInjector.injectConnectionManager(fragment, smartConnectManager);
        ConnectFragmentInjector.injectDialogHelper(fragment, new DialogHelperFactory(uiModule).get());
        ConnectFragmentInjector.injectRuntimePermissionsWrapper(fragment, new PermissionHelperFactory().get());
        ConnectFragmentInjector.injectUiHelper(fragment, new BasicUiHelperFactory(uiModule).get());
        // The adapter gets its own UI helper, not the one injected just above.
        ConnectFragmentInjector.injectLvAdapter(fragment, new NetworkListAdapter<NetworkItem>(
                new BasicUiHelperFactory(uiModule).get(), new NetworksAdapterResourcesFactory(uiModule).get()));
    }

    public void inject(SpeedFragment fragment) {
        // Fresh formatters per fragment; nothing here is shared between speed screens.
        SpeedFragmentInjector.injectLatencyFormatter(fragment, new DurationFormatter());
        SpeedFragmentInjector.injectBandwidthRateFormatter(fragment, new SpeedRateFormatter());
    }
}
