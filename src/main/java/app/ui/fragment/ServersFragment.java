/*
 * Shows a RecyclerView with one text row and a pull-to-refresh gesture that only ends the refresh
 * animation. onCreateView builds the list, hands the same list object to ServerListAdapter and
 * registers onRefreshRequested. A refresh runs reloadServers, which posts stopRefreshing to the UI
 * thread and leaves the list untouched.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.servers.ServerListAdapter;
import app.launcher.config.AppConstants;
import app.net.ApiClient;

import com.aries.game.R;

import java.util.ArrayList;

/**
 * Server screen showing a single row built from the first entries of AppConstants.serverOnline
 * and serverMaxOnline.
 */
public class ServersFragment extends Fragment {
    public ArrayList<String> servers = null;
    public ServerListAdapter serverAdapter;
    public SwipeRefreshLayout refreshLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Called for its side effect: if no shared client exists yet, it is built with this
        // fragment's context; the returned instance is discarded.
        ApiClient.getInstance(requireContext());

        refreshLayout = view.findViewById(R.id.contentView);
        // Must be set before the user swipes; refreshLayout is also read later by stopRefreshing.
        refreshLayout.setOnRefreshListener(this::onRefreshRequested);
        this.servers = new ArrayList<String>();
        // With serverOnline[0] = 12 and serverMaxOnline[0] = 500 the row reads "12 / 500"; both
        // arrays need at least one element or this throws ArrayIndexOutOfBoundsException.
        this.servers.add(AppConstants.serverOnline[0] + " / " + AppConstants.serverMaxOnline[0]);
        RecyclerView recyclerView = view.findViewById(R.id.rvServers);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter keeps this same list object, so rows added to servers show up once the
        // adapter is notified.
        serverAdapter = new ServerListAdapter(requireContext(), this.servers);
        recyclerView.setAdapter(serverAdapter);
        return view;
    }

    private void onRefreshRequested() {
        reloadServers();
    }

    public void reloadServers() {
        // getActivity is null once the fragment is detached, in which case nothing is posted.
        if(null != this.getActivity()) {
            this.getActivity().runOnUiThread(this::stopRefreshing);
        }
    }

    private void stopRefreshing()
    {
        // Hides the spinner that the swipe gesture started.
        refreshLayout.setRefreshing(false);
    }
}
