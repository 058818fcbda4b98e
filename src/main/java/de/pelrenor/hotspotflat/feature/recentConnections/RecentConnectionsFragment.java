/*
 * Shows up to twenty recent connections from the repository in a vertical list. Each resume builds
 * a new list and adapter, then subscribes to the repository stream, appending each connection as
 * it arrives and refreshing the view. Each pause unsubscribes and drops the adapter. The pager
 * host reads the list and adapter through the getters to clear them in place.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.mazuma.wifi.R;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.UsageRepository;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;
import de.pelrenor.hotspotflat.model.Connection;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class RecentConnectionsFragment extends BaseFragment {
    /**
     * Replaced on every resume, so the getter always returns the list that the current adapter
     * shows.
     */
    private List<Connection> connections;
    private RecentConnectionsAdapter adapter;

    private UsageRepository dataManager;
    private Subscription subscription;

    @BindView(R.id.recent_rv)
    RecyclerView mRecyclerView;

    public RecentConnectionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_connections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dataManager = IPassApplication.getDataManager();

        // A vertical linear layout; the adapter itself is attached later, in onResume.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadConnections();
    }

    private void loadConnections() {
        // A fresh list on each resume keeps a returning fragment from appending to the entries it
        // loaded before.
        connections = new ArrayList<>();
        adapter = new RecentConnectionsAdapter(connections);

        mRecyclerView.setAdapter(adapter);

        // take(20) ends the stream after twenty items. Each arriving item is appended and triggers
        // a full refresh.
        subscription = dataManager.getRecentConnections()
                .take(20)
                .subscribe(new Action1<Connection>() {
                    @Override
                    public void call(Connection connection) {
                        connections.add(connection);
                        adapter.notifyDataSetChanged();
                    }
                }, errorHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops further items from reaching the list once the fragment is not visible. The
        // subscription always exists here, because onResume always runs before onPause.
        subscription.unsubscribe();
        // After a pause the getter returns null until the next resume.
        adapter = null;
    }

    /**
     * Passing this handler keeps RxJava from throwing on an error. Any error is dropped, and the
     * list keeps whatever items had already arrived.
     */
    private Action1<Throwable> errorHandler = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
        }
    };

    public RecentConnectionsAdapter getAdapter() {
        return adapter;
    }

    public List<Connection> getConnections() {
        return connections;
    }
}
