/*
 * Settings screen with four buttons: open the load screen with an install type set, wipe the
 * game's external folders and restart, reset the player name, and set a new name through a dialog.
 * Both name actions open settings.ini with ini4j's Wini, put a value under section "client", key
 * "name", and store it back to the same file. saveNickname and dismissNickDialog use the
 * nickDialog field that showNameDialog sets, so the dialog must be shown first.
 */
package app.ui.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.launcher.config.AppConstants;

import com.aries.game.R;
import com.welrovan.activity.LoadActivity;
import com.welrovan.activity.SplashActivity;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

public class SettingsFragment extends Fragment {
    /**
     * Holds the most recent dialog; each showNameDialog call replaces it.
     */
    public AlertDialog nickDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        //Buttons
        ImageButton installBt = view.findViewById(R.id.installBt);
        installBt.setOnClickListener(v -> {
            installGame(v);
        });

        ImageButton reinstallBt = view.findViewById(R.id.reinstallBt);
        reinstallBt.setOnClickListener(v -> {
            reinstallGame(v);
        });

        ImageButton resetBt = view.findViewById(R.id.resetBt);
        resetBt.setOnClickListener(v -> {
            resetSettings(v);
        });

        ImageButton renameBt = view.findViewById(R.id.renameBt);
        renameBt.setOnClickListener(v -> {
            showNameDialog(v);
        });
        return view;
    }

    private void installGame(View v){
        // A static field, so it already holds 3 when LoadActivity is created.
        AppConstants.installType = 3;
        // startActivity on a fragment that is not attached throws IllegalStateException, so the
        // call is skipped when there is no activity.
        if(null != this.getActivity()) {
            startActivity(new Intent(getActivity(), LoadActivity.class));
        }
    }

    /**
     * Deletes the game's data and obb folders on external storage on a background thread, then
     * starts over from SplashActivity on the main one. Folders that do not exist are skipped.
     */
    private void reinstallGame(View v){
        new Thread(() -> {
            // The File from getExternalStorageDirectory() is concatenated by its path string,
            // giving an absolute path under the shared storage root.
            deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.aries.game/"));
            deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/Android/obb/com.aries.game/"));
            new Handler(Looper.getMainLooper()).post(() -> {
                // Deletion can outlast the fragment, so the activity is rechecked on the main
                // thread before starting the splash screen.
                if(null != this.getActivity()) {
                    startActivity(new Intent(getActivity(), SplashActivity.class));
                }
            });
        }).start();
    }

    /**
     * Writes Name_Surname under client/name in settings.ini. The toast is shown after config.store(),
     * so it appears only once the file is written.
     */
    private void resetSettings(View v){
        try {
            File configFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.aries.game/files/SAMP/settings.ini");
            // The Wini constructor loads the file at once and throws IOException if it is missing
            // or unreadable, so no write or toast happens then.
            Wini config = new Wini(configFile);
            // Replaces any existing value for client/name and keeps the file's other sections and
            // keys.
            config.put("client", "name", "Name_Surname");
            config.store();
            k.a.a.e.b(requireContext(), "Настройки сброшены!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // The failure is only printed to the log; the user gets no message.
            e.printStackTrace();
        }
    }

    private void showNameDialog(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // Inflated with no parent; the AlertDialog hosts the view through setView below.
        View dialogView = getLayoutInflater().inflate(R.layout.edit_nick_dialog, null);

        Button nextBt = dialogView.findViewById(R.id.next);
        Button cancelBt = dialogView.findViewById(R.id.cancel);
        EditText editText = dialogView.findViewById(R.id.editTextNickName);


        nextBt.setOnClickListener(v1 -> {
            saveNickname(editText, v1);
        });

        cancelBt.setOnClickListener(this::dismissNickDialog);

        builder.setView(dialogView);
        nickDialog = builder.create();
        // Back presses and outside taps do not close the dialog, so only the two buttons dismiss
        // it.
        nickDialog.setCancelable(false);
        // getWindow() is available after create(); the transparent background lets the layout's
        // own background show.
        nickDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        nickDialog.show();
    }

    private void saveNickname(EditText text, View v){
        // The dialog closes before the write, so it closes even when the write fails.
        nickDialog.dismiss();
        try {
            File configFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.aries.game/files/SAMP/settings.ini");
            Wini config = new Wini(configFile);
            // The text is stored as entered, with no trimming or check, so an empty field writes
            // an empty name.
            config.put("client", "name", text.getText());
            config.store();
            k.a.a.e.b(requireContext(), "Ник сохранён!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void dismissNickDialog(View view) {
        nickDialog.dismiss();
    }

    /**
     * Depth-first delete: children go before their parent, because File.delete fails on a
     * directory that is not empty. For a/b/c.txt the order is c.txt, b, a.
     */
    public void deleteRecursively(File dir) {
        if (!dir.exists()) {
            return;
        }

        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            // listFiles() returns null when the directory cannot be read
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // The result of delete is not checked, so an entry that cannot be removed stays and the
        // walk goes on.
        dir.delete();
    }
}
