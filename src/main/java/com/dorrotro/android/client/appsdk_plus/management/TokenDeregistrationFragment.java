/*
 * Shows the user's registered authenticators as a list of rows and lets the user remove one,
 * remove all, or rename one, each through a dialog. Data comes in from
 * ManageRegistrationViewModel. Once the view exists, the fragment observes the registrations
 * LiveData and rebuilds the rows in populateRegistrations, and it toasts the messages carried by
 * the remove and rename results. User actions go to the ManageRegistrationController together with
 * the view model, and the results come back through those observers. The controller must be set
 * with setController before the view is created, or restored from saved state, because
 * onViewCreated calls onRefresh on it. Rows are matched back to their JSON registration by the
 * title they display.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk_plus.NetworkConnection;
import com.dorrotro.android.client.appsdk_plus.R;
import com.dorrotro.android.client.appsdk_plus.RegData;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkListFragmentBinding;
import com.dorrotro.android.client.appsdk_plus.databinding.NnlAppsdkListItemRowBinding;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenDeregistrationFragment extends Fragment {
    private static final String logTag = TokenDeregistrationFragment.class.getSimpleName();

    private NnlAppsdkListFragmentBinding binding;
    private ManageRegistrationViewModel viewModel;
    private ManageRegistrationController controller;
    /**
     * Deduplicated registrations that back the visible rows. The list is rebuilt on every LiveData
     * update and searched by findRegistration.
     */
    private final List<JSONObject> registrations = new ArrayList<>();
    /**
     * Returns this so the call can be chained where the fragment is created. It has to run before
     * onViewCreated unless the controller is restored from the saved bundle.
     */
    public TokenDeregistrationFragment setController(ManageRegistrationController controller) {
        this.controller = controller;
        return this;
    }

    /**
     * Turns a millisecond epoch timestamp string into a "last used" text that names only the
     * largest nonzero unit, picking the singular or plural unit string. It returns "" when the
     * fragment has no context or the string is not a number, including the "" passed for
     * registrations without lastUsedTimeStamp.
     */
    public String getLastUpdatedTime(String dorrotroStartTime) {
        Context context = getContext();

        if (context == null)
            return "";

        long fetchedTime;
        long oldTime;
        try {
            Calendar calendar = Calendar.getInstance();
            fetchedTime = calendar.getTimeInMillis();
            oldTime = Long.parseLong(dorrotroStartTime);
            //time in seconds
            long diff = (fetchedTime - oldTime)/1000;
            int years = (int) (diff / 31536000);
            int months = (int) (diff % 31536000) / 2592000;
            int weeks = (int) (diff % 31536000 % 2592000 / 604800);
            int days = (int) (diff % 31536000 % 2592000 % 604800 / 86400);
            int hrs = (int) (diff % 31536000 % 2592000 % 86400 / 3600);
            int min = (int) (diff % 31536000 % 2592000 % 86400 % 3600 / 60);
            int sec = (int) (diff % 31536000 % 86400 % 3600) % 60;
            // The template takes a count and a unit name, which String.format fills in.
            String lastUsedTemplate = context.getString(R.string.last_used_authenticator);
            if(years>0) {
                if (years == 1)
                    return String.format(lastUsedTemplate, years, context.getString(R.string.year));
                else
                    return String.format(lastUsedTemplate, years, context.getString(R.string.years));
            } else if(months>0) {
                if (months == 1)
                    return String.format(lastUsedTemplate, months, context.getString(R.string.month));
                else
                    return String.format(lastUsedTemplate, months, context.getString(R.string.months));
            } else if(weeks>0){
                if (weeks == 1)
                    return String.format(lastUsedTemplate, weeks, context.getString(R.string.week));
                else
                    return String.format(lastUsedTemplate, weeks, context.getString(R.string.weeks));
            }else if(days>0){
                if (days == 1)
                    return String.format(lastUsedTemplate, days, context.getString(R.string.day));
                else
                    return String.format(lastUsedTemplate, days, context.getString(R.string.days));
            }else if(hrs>0){
                if (hrs == 1)
                    return String.format(lastUsedTemplate, hrs, context.getString(R.string.hour));
                else
                    return String.format(lastUsedTemplate, hrs, context.getString(R.string.hours));
            }else if(min>0) {
                if (min == 1)
                    return String.format(lastUsedTemplate, min, context.getString(R.string.minute));
                else
                    return String.format(lastUsedTemplate, min, context.getString(R.string.minutes));
            }else {
                if (sec == 1)
                    return String.format(lastUsedTemplate, sec, context.getString(R.string.second));
                else
                    return String.format(lastUsedTemplate, sec, context.getString(R.string.seconds));
            }
        } catch (NumberFormatException e) {
            Logger.e(logTag, "Failed to identify authenticator last used time", e);
            return "";
        }
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The binding is kept in a field because populateRegistrations, addRegistrationRow and
        // onViewCreated reach the list container and the remove-all button through it.
        binding = NnlAppsdkListFragmentBinding.inflate(inflater, container, false);
        return (binding.getRoot());
    }

    /**
     * Only the message half of the result is shown and the ResultType is not used; a null message
     * shows nothing.
     */
    private void showRemoveResult(Pair<ResultType, String> res) {
        if (res.second != null)
            Toast.makeText(getContext(), res.second, Toast.LENGTH_SHORT).show();
    }

    private void showRenameResult(Pair<ResultType, String> res) {
        if (res.second != null)
            Toast.makeText(getContext(), res.second, Toast.LENGTH_SHORT).show();
    }

    /**
     * This helper and the other reEnable helpers turn the button back on after its dialog was
     * cancelled or dismissed. Each button is disabled when its dialog opens.
     */
    private static void reEnableOnNegative(View v, DialogInterface dialog, int which) {
        v.setEnabled(true);
    }

    private static void reEnableOnCancel(View v, DialogInterface dialog) {
        v.setEnabled(true);
    }

    /**
     * The button is disabled while the dialog is open. Only Cancel or dismissing the dialog turns
     * it back on.
     */
    private void confirmRemoveAll(View v) {
        v.setEnabled(false);

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.nnl_appsdk_plus_r_u_sure_to_del_auth_methods)
                .setPositiveButton(requireActivity().getString(R.string.nnl_appsdk_plus_ok), this::onRemoveAllConfirmed)
                .setNegativeButton(requireActivity().getString(R.string.nnl_appsdk_plus_cancel), (dialog, which) -> reEnableOnNegative(v, dialog, which))
                .setOnCancelListener(dialog -> reEnableOnCancel(v, dialog))
                .create()
                .show();
    }

    /**
     * Same confirm flow for a single row. The row title is the key used later to find the
     * registration to remove.
     */
    private void confirmRemove(Activity activity, String title, View v) {
        v.setEnabled(false);

        new AlertDialog.Builder(activity)
                .setMessage(R.string.nnl_appsdk_plus_r_u_sure_to_del_auth_methods)
                .setPositiveButton(activity.getString(R.string.nnl_appsdk_plus_ok), (dialog, which) -> removeRegistration(activity, title, dialog, which))
                .setNegativeButton(activity.getString(R.string.nnl_appsdk_plus_cancel), (dialog, which) -> reEnableOnNegativeRemove(v, dialog, which))
                .setOnCancelListener(dialog -> reEnableOnCancelRemove(v, dialog))
                .create()
                .show();
    }

    /**
     * Hands the work to the controller. The outcome comes back through the view model observers.
     */
    private void onRemoveAllConfirmed(DialogInterface dialog, int which) {
        controller.onRemoveAll(requireActivity(), viewModel);
    }

    /**
     * Rebuilds every row from the LiveData array. Entries are keyed by "handle", so a repeated
     * handle keeps only the last entry, and entries that are not objects or have no handle are
     * logged and skipped. Because the values come out of a HashMap, the row order need not follow
     * the array order.
     */
    private void populateRegistrations(JSONArray reg) {
        String titleKey = "authenticatorName";

        // Old rows and the backing list are cleared first so that a refresh replaces the rows
        // instead of appending to them. A null or empty array leaves an empty list.
        binding.llTokens.removeAllViews();
        registrations.clear();

        HashMap<String, JSONObject> m = new HashMap<>();

        if (reg != null && reg.length() > 0)
            for (int i = 0; i < reg.length(); i++) {
                try {
                    m.put(reg.getJSONObject(i).getString("handle"), reg.getJSONObject(i));
                } catch (JSONException e) {
                    Logger.e(logTag, "Problem while getting registrations list", e);
                }
            }

        registrations.addAll(m.values());

        // The remove-all button is shown only when at least one registration exists.
        if (registrations.isEmpty())
            binding.btnRemoveAll.setVisibility(View.GONE);
        else
            binding.btnRemoveAll.setVisibility(View.VISIBLE);

        try {
            // The title key is chosen once, from the first registration, and applied to every row:
            // authenticatorName if that entry has it, otherwise description. A later row that
            // lacks the chosen key throws, which ends the loop and keeps the rows added so far.
            if (!registrations.isEmpty() && registrations.get(0).has("authenticatorName"))
                titleKey = "authenticatorName";
            else
                titleKey = "description";

            for (int i = 0; i < registrations.size(); ++i) {
                final JSONObject registration = registrations.get(i);
                // Rows without a timestamp pass "", which gives an empty last-used label.
                if(registrations.get(i).has("lastUsedTimeStamp")){
                    addRegistrationRow(registration.getString(titleKey), registrations.get(i).getString("lastUsedTimeStamp"));
                }else{
                    addRegistrationRow(registration.getString(titleKey), "");
                }

            }
        } catch (JSONException e) {
            Logger.e(logTag, "Problem processing registration list", e);
        }
    }

    private static void reEnableOnNegativeRemove(View v, DialogInterface dialog, int which) {
        v.setEnabled(true);
    }

    private static void reEnableOnCancelRemove(View v, DialogInterface dialog) {
        v.setEnabled(true);
    }

    /**
     * Inflates a row, fills in its name and last-used label, wires its remove and rename buttons
     * to dialogs keyed by the title, and appends the row to the list container. When the fragment
     * is not attached to an activity, nothing is added and an error is logged.
     */
    private void addRegistrationRow(final String title, final String lastUsedTime) {
        final Activity activity = getActivity();

        if (activity == null) {
            Logger.e(logTag, "It is not possible to add view as the caller activity is destroyed");
            return;
        }

        // This local binding hides the field of the same name, so the container is reached through
        // this.binding below.
        final NnlAppsdkListItemRowBinding binding = NnlAppsdkListItemRowBinding.inflate(getLayoutInflater());

        binding.listItemName.setText(title);
        binding.tvLastUsed.setText(getLastUpdatedTime(lastUsedTime));
        binding.listItemRemoveButton.setOnClickListener(v -> confirmRemove(activity, title, v));
        binding.listItemRenameButton.setOnClickListener(v -> showRenameDialog(activity, title, v));

        this.binding.llTokens.addView(binding.getRoot());
    }

    /**
     * Connectivity is checked first; with no network, a message is shown and no remove request is
     * made.
     */
    private void removeRegistration(Activity activity, String title, DialogInterface dialog, int which) {
        if (!NetworkConnection.isNetworkAvailable(activity)) {
            NetworkConnection.showNetworkUnavailableMessage(activity);
            return;
        }

        // findRegistration returns null when no title matches, and that null is passed on to the
        // controller as it is.
        controller.onRemove(requireActivity(), findRegistration(title), viewModel);
    }

    /**
     * Opens a rename dialog prefilled with the current title. The text watcher is attached after
     * setText, so the prefill does not fire it before show() has created the dialog buttons that
     * it looks up.
     */
    private void showRenameDialog(Activity activity, String title, View v) {
        v.setEnabled(false);

        final EditText editText = new EditText(activity);
        editText.setPadding(50, 50, 50, 50);
        editText.setText(title);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.nnl_appsdk_plus_rename_authenticator)
                .setPositiveButton(activity.getString(R.string.nnl_appsdk_plus_ok), (d, which) -> applyRename(editText, title, v, d, which))
                .setNegativeButton(activity.getString(R.string.nnl_appsdk_plus_cancel), (d, which) -> reEnableOnNegativeRename(v, d, which))
                .setOnCancelListener((d) -> reEnableOnCancelRename(v, d))
                .setView(editText)
                .create();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //No logic to be done here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //No logic to be done here
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = String.valueOf(s).length();
                // Example: at 65 characters OK is disabled, and deleting one character enables it
                // again.
                if (length > 64) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        dialog.show();
    }

    /**
     * An empty name only shows a toast. Otherwise a RegData carrying only authenticatorName is
     * sent to the controller for the registration matched by the old title. The button is enabled
     * again in both cases.
     */
    private void applyRename(EditText editText, String title, View v, DialogInterface d, int which) {
        String newTitle = editText.getText().toString();

        if (newTitle.isEmpty()) {
            Toast.makeText(getContext(), "Name is Empty", Toast.LENGTH_SHORT).show();
        } else {
            RegData reg = new RegData();
            reg.authenticatorName = newTitle;
            controller.onRename(requireActivity(), findRegistration(title), reg, viewModel);
        }

        v.setEnabled(true);
    }

    private static void reEnableOnNegativeRename(View v, DialogInterface dialog, int which) {
        v.setEnabled(true);
    }

    private static void reEnableOnCancelRename(View v, DialogInterface dialog) {
        v.setEnabled(true);
    }

    /**
     * Linear search that returns the first registration whose authenticatorName or description
     * equals the title, or null. Two registrations with the same name therefore both resolve to
     * the first one in list order. An entry that matches neither and has no "description" throws;
     * the stack trace is printed and the entry is skipped.
     */
    private JSONObject findRegistration(String title) {
        for (JSONObject o : registrations) {
            try {
                if ((o.has("authenticatorName") && o.getString("authenticatorName").equals(title)) ||
                        o.getString("description").equals(title))
                    return o;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The controller is stored as a Parcelable so that it survives recreation of the fragment;
     * onViewCreated reads it back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("Controller", controller);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A restored controller gets its application context again from the current activity.
        if (savedInstanceState != null && savedInstanceState.containsKey("Controller")) {
            controller = savedInstanceState.getParcelable("Controller");
            controller.setApplicationContext(getActivity().getApplicationContext());
        }

        // The view model is scoped to this fragment, so it outlives configuration changes. The
        // observers are bound to the view lifecycle and stop when the view is destroyed.
        viewModel = new ViewModelProvider(this).get(ManageRegistrationViewModel.class);
        viewModel.getRemoveResult().observe(getViewLifecycleOwner(), this::showRemoveResult);
        viewModel.getRenameResult().observe(getViewLifecycleOwner(), this::showRenameResult);
        viewModel.getFidoMethodsLiveData().observe(getViewLifecycleOwner(), this::populateRegistrations);

        // Hidden until the first list arrives.
        binding.btnRemoveAll.setVisibility(View.GONE);
        binding.btnRemoveAll.setOnClickListener((v) -> confirmRemoveAll(v));

        // The first load is requested only when a network is available; otherwise a message is
        // shown and the list stays empty until a later update.
        if (!NetworkConnection.isNetworkAvailable(requireContext()))
            NetworkConnection.showNetworkUnavailableMessage(getContext());
        else
            controller.onRefresh(viewModel);
    }
}
