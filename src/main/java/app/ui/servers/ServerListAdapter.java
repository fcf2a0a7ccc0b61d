/*
 * Binds a list of strings to RecyclerView rows, each showing the string and a button that opens a
 * status dialog on MainActivity with the string after a fixed prefix. The constructor keeps the
 * list itself, so changes to it appear once the adapter is notified. The context must be a
 * MainActivity, since the click handler casts it; any other Context throws ClassCastException on
 * click.
 */
package app.ui.servers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aries.game.R;
import com.welrovan.activity.MainActivity;

import java.util.List;

public class ServerListAdapter
        extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {
    public LayoutInflater inflater;
    public List<String> items;
    public Context context;

    public ServerListAdapter(Context context, List<String> list) {
        this.inflater = LayoutInflater.from(context);
        this.items = list;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // items must be non-null; an empty list shows no rows.
        return items.size();
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.item_servers, viewGroup, false);
        return new ServerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ServerViewHolder viewHolder, int position) {
        // The string captured here goes into the listener, so each click reports the string of the
        // row it was bound to.
        String serv = items.get(position);
        viewHolder.nameView.setText(serv);
        // Set again on every bind because recycled holders would otherwise keep the listener
        // carrying a previous row's string.
        viewHolder.playButton.setOnClickListener(v -> {
            showServerStatus(serv, v);
        });
    }

    private void showServerStatus(String server, View v) {
        ((MainActivity) context).showServerDialog("Онлайн: " + server);
    }

    public class ServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public ImageButton playButton;

        public ServerViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.online);
            playButton = view.findViewById(R.id.play);
        }

        /**
         * Never registered on a view; clicks are handled by the lambda set in onBindViewHolder.
         */
        @Override
        public void onClick(View v) {

        }
    }
}
