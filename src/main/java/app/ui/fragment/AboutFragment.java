/*
 * Inflates the about screen and wires five image buttons so that each opens one fixed link from
 * AppConstants with an ACTION_VIEW intent. Each lambda listener forwards to a private helper that
 * builds the Uri at click time, so a change to the AppConstants field before the click is picked
 * up. Android picks the app that handles the link.
 */
package app.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.launcher.config.AppConstants;

import com.aries.game.R;

public class AboutFragment extends Fragment {
    /**
     * Reads AppConstants.groupVkUrl when the button is clicked, not when the view is created.
     */
    private void openGroupVk(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.groupVkUrl)));
    }

    private void openDonate(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.donateUrl)));
    }

    private void openSite(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.siteUrl)));
    }

    private void openFreeGroupVk(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.freeGroupVkUrl)));
    }

    private void openForum(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.forumUrl)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would give the view a parent twice.
        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Buttons
        ImageButton groupvkBt = view.findViewById(R.id.groupvkBt);
        // findViewById returns null if the layout lacks this id, and the setOnClickListener call
        // would then throw NullPointerException; the same holds for each button below.
        groupvkBt.setOnClickListener(v -> {
            openGroupVk(v);
        });

        ImageButton donateBt = view.findViewById(R.id.donateBt);
        donateBt.setOnClickListener(v -> {
            openDonate(v);
        });

        ImageButton siteBt = view.findViewById(R.id.siteBt);
        siteBt.setOnClickListener(v -> {
            openSite(v);
        });

        ImageButton forumBt = view.findViewById(R.id.forumBt);
        forumBt.setOnClickListener(v -> {
            openForum(v);
        });

        ImageButton freegroupvkBt = view.findViewById(R.id.freegroupvkBt);
        freegroupvkBt.setOnClickListener(v -> {
            openFreeGroupVk(v);
        });
        // The returned view becomes the fragment's root, holding the listeners set above.
        return view;
    }
}
