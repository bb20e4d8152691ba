/*
 * getInstance hands out the factory set by setInstance, or else a new default. The default's
 * dialog UI builds a list dialog on the main thread and makes the calling thread wait on a
 * semaphore until a tap or a cancel releases it.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.dorrotro.android.common.R;
import com.dorrotro.android.common.databinding.NnlSelectFromDialogLayoutBinding;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Makes the user selection UI. An app may set its own factory; the default shows a list dialog.
 */
public class UserSelectionUIFactory {
    private static UserSelectionUIFactory instance;

    public static synchronized UserSelectionUIFactory getInstance() {
        // The default is not stored, so setInstance(null) brings the default back.
        return instance != null ? instance : new UserSelectionUIFactory();
    }

    public static synchronized void setInstance(UserSelectionUIFactory factory) {
        instance = factory;
    }

    public UserSelectionUI createUserSelectionUIInstance() {
        return new DialogUserSelectionUI();
    }

    /**
     * A dialog on the given activity, nnl_select_from_dialog_layout, listing the names; called off
     * the main thread, it waits for the user's tap.
     */
    private static class DialogUserSelectionUI extends UserSelectionUI {
        @Override
        public int openUI(Context context, ArrayList<String> listNames, boolean isLocked) {
            // The context must be an Activity; any other context gives ClassCastException.
            Activity activity = (Activity) context;
            Semaphore chosen = new Semaphore(0);
            // A one-element array lets the main-thread listener hand the position back; it stays
            // -1 on cancel.
            int[] index = {-1};
            activity.runOnUiThread(() -> {
                if (isLocked) {
                    ShowWhenLocked.enable(activity);
                }
                NnlSelectFromDialogLayoutBinding binding = NnlSelectFromDialogLayoutBinding.inflate(activity.getLayoutInflater());
                binding.dialogHeaderText.setText(R.string.nnl_select_user_title);
                binding.dialogListView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, listNames));
                AlertDialog dialog = new AlertDialog.Builder(activity).setView(binding.getRoot())
                        .setOnCancelListener(d -> chosen.release()).create();
                binding.dialogListView.setOnItemClickListener((parent, view, position, id) -> {
                    index[0] = position;
                    // dismiss does not run the cancel listener, so each choice releases the
                    // semaphore once.
                    dialog.dismiss();
                    chosen.release();
                });
                dialog.show();
            });
            // Ignores interrupts and waits for the user, which needs the main thread to be free,
            // so openUI must be called from a worker thread.
            chosen.acquireUninterruptibly();
            return index[0];
        }
    }
}
