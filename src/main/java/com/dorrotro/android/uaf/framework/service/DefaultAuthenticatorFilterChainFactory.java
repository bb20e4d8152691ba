/*
 * Builds the list of filters that narrow a request's authenticator combinations, each combination
 * being a list of AuthenticatorInfo. createFilterChain parses the JSON arguments once and hands
 * the same JsonObject to each add method, and each add method appends one lambda. Each filter
 * takes in-params and returns fresh out-params holding the combinations it keeps. Almost every
 * filter builds that result through keep, which copies only the combinations a Rule accepts, in
 * their original order. The only state kept across requests is the static remembered list used by
 * the select-and-remember filter, which every instance of the class shares.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.dorrotro.android.client.utils.AuthenticatorFilterChainFactory;
import com.dorrotro.android.client.utils.AuthenticatorFilterInParams;
import com.dorrotro.android.client.utils.AuthenticatorFilterOutParams;
import com.dorrotro.android.client.utils.IAuthenticatorFilter;
import com.dorrotro.android.mfac.uaf.databinding.NnlMfacUafAuthenticatorRowBinding;
import com.dorrotro.android.mfac.uaf.databinding.NnlMfacUafSelectAuthenticatorBinding;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * The default chain: the request's criteria, then the authenticator selection dialog. Each add
 * method appends one filter, so a subclass builds its own chain from them.
 */
public class DefaultAuthenticatorFilterChainFactory extends AuthenticatorFilterChainFactory {
    /**
     * Operation types compared with in.operationType, so each disallowed filter acts only on its
     * own operation and passes every combination of the other.
     */
    private static final String OP_AUTH = "Auth";
    private static final String OP_REG = "Reg";
    /** The combination SelectAndRemember keeps, as its AAIDs. */
    private static volatile List<String> remembered;

    @Override
    public List<IAuthenticatorFilter> createFilterChain(String argsStr) {
        List<IAuthenticatorFilter> filters = new ArrayList<>();
        // A null argument string becomes an empty object so the add methods' has() checks still
        // work; any other string must parse to a JSON object, since getAsJsonObject throws
        // otherwise.
        JsonObject args = argsStr == null ? new JsonObject() : com.google.gson.JsonParser.parseString(argsStr).getAsJsonObject();
        // Criteria run before the dialog so the user only sees combinations that passed them; with
        // no "criteria" key the chain holds the dialog filter alone.
        addCriteriaAuthenticatorFilter(filters, args);
        addUIAuthenticatorFilter(filters, args);
        return filters;
    }

    /** Authentication: leaves out authenticators whose AAID is disallowed. */
    protected void addDisallowedAuthenticatorFilterAuth(List<IAuthenticatorFilter> filters, JsonObject args) {
        // A combination is kept when the request is not an authentication or none of its AAIDs is
        // disallowed, so for a registration request every combination passes.
        filters.add(in -> keep(in, combination -> !OP_AUTH.equals(in.operationType) || !anyDisallowed(in, args, combination)));
    }

    /** Registration: leaves out authenticators whose AAID is disallowed. */
    protected void addDisallowedAuthenticatorFilterReg(List<IAuthenticatorFilter> filters, JsonObject args) {
        filters.add(in -> keep(in, combination -> !OP_REG.equals(in.operationType) || !anyDisallowed(in, args, combination)));
    }

    /** Keeps the first of combinations made of the same AAIDs. */
    protected void addDuplicateAuthenticatorFilter(List<IAuthenticatorFilter> filters, JsonObject args) {
        filters.add(in -> {
            // A fresh set per call, so duplicates are judged only within one request's list; List
            // equality is element-wise and ordered, so [A,B] and [B,A] both survive.
            Set<List<String>> seen = new HashSet<>();
            return keep(in, combination -> seen.add(aaids(combination)));
        });
    }

    /** Keeps the first of combinations whose authenticators have the same titles. */
    protected void addTitleBasedAuthenticatorFilter(List<IAuthenticatorFilter> filters, JsonObject args) {
        filters.add(in -> {
            Set<List<String>> seen = new HashSet<>();
            return keep(in, combination -> {
                List<String> titles = new ArrayList<>();
                for (AuthenticatorInfo info : combination) {
                    titles.add(info.title);
                }
                // add returns false for a title list already seen, which drops the later
                // combination; null titles are ordinary elements here and compare equal to each
                // other.
                return seen.add(titles);
            });
        });
    }

    /** Keeps combinations whose AAIDs are all named in the "criteria" argument, when given. */
    protected void addCriteriaAuthenticatorFilter(List<IAuthenticatorFilter> filters, JsonObject args) {
        if (!args.has("criteria")) {
            return;
        }
        // Parsed once when the chain is built, so every request through this chain uses the same
        // set.
        Set<String> criteria = strings(args.getAsJsonArray("criteria"));
        // containsAll means every AAID of the combination must be listed: with criteria {A,B}, [A]
        // and [A,B] pass but [A,C] is dropped; an empty criteria array keeps only empty
        // combinations.
        filters.add(in -> keep(in, combination -> criteria.containsAll(aaids(combination))));
    }

    /** Lets the user pick another authenticator after cancelling one. */
    protected void addRetryAuthenticatorFilter(List<IAuthenticatorFilter> filters, JsonObject args) {
        filters.add(in -> {
            // Passes every combination unchanged; the only effect is the flag set on the result.
            AuthenticatorFilterOutParams out = keep(in, combination -> true);
            out.mRetryOnCancel = true;
            return out;
        });
    }

    /** Once a single combination is left, remembers it and narrows later lists to it. */
    protected void addSelectAndRemember(List<IAuthenticatorFilter> filters, JsonObject args) {
        filters.add(in -> {
            // Read once into a local so the rule and the later check see one value even if another
            // thread replaces remembered meanwhile.
            List<String> kept = remembered;
            // Narrowing happens only when the remembered AAIDs match a combination in this
            // request: with remembered [A] and input [[A],[B]] only [A] is kept, while with input
            // [[B],[C]] both pass untouched.
            AuthenticatorFilterOutParams out = keep(in, combination -> kept == null || !containsCombination(in, kept) || aaids(combination).equals(kept));
            // A single survivor, whether narrowed here or the only one offered, becomes the new
            // remembered combination; an empty or longer result leaves it as it was.
            if (out.mAuthenticators.size() == 1) {
                remembered = aaids(out.mAuthenticators.get(0));
            }
            return out;
        });
    }

    /** Asks the user to choose when more than one combination is left. */
    protected void addUIAuthenticatorFilter(List<IAuthenticatorFilter> filters, JsonObject args) {
        filters.add(DefaultAuthenticatorFilterChainFactory::selectInDialog);
    }

    /**
     * The keep-or-drop decision for one combination.
     */
    private interface Rule {
        boolean keeps(List<AuthenticatorInfo> combination);
    }

    /**
     * Builds fresh out-params whose list holds the accepted combinations in input order; other
     * fields keep their defaults, so filters that need flags set them on the returned object.
     */
    private static AuthenticatorFilterOutParams keep(AuthenticatorFilterInParams in, Rule rule) {
        AuthenticatorFilterOutParams out = new AuthenticatorFilterOutParams();
        out.mAuthenticators = new ArrayList<>();
        for (List<AuthenticatorInfo> combination : in.authenticators) {
            if (rule.keeps(combination)) {
                out.mAuthenticators.add(combination);
            }
        }
        return out;
    }

    private static boolean anyDisallowed(AuthenticatorFilterInParams in, JsonObject args, List<AuthenticatorInfo> combination) {
        // The disallowed set merges the chain's "disallowedAAIDs" argument with the request's own
        // disallowedAAIDs, and it is rebuilt for every combination checked.
        Set<String> disallowed = args.has("disallowedAAIDs") ? strings(args.getAsJsonArray("disallowedAAIDs")) : new HashSet<>();
        if (in.disallowedAAIDs != null) {
            disallowed.addAll(in.disallowedAAIDs);
        }
        for (String aaid : aaids(combination)) {
            if (disallowed.contains(aaid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some combination in the request has exactly these AAIDs in this order.
     */
    private static boolean containsCombination(AuthenticatorFilterInParams in, List<String> aaids) {
        for (List<AuthenticatorInfo> combination : in.authenticators) {
            if (aaids(combination).equals(aaids)) {
                return true;
            }
        }
        return false;
    }

    /**
     * AAIDs in the combination's order, which makes the lists usable as order-sensitive set keys
     * and in equals comparisons.
     */
    private static List<String> aaids(List<AuthenticatorInfo> combination) {
        List<String> aaids = new ArrayList<>();
        for (AuthenticatorInfo info : combination) {
            aaids.add(info.aaid);
        }
        return aaids;
    }

    private static Set<String> strings(JsonArray array) {
        Set<String> set = new HashSet<>();
        for (JsonElement element : array) {
            set.add(element.getAsString());
        }
        return set;
    }

    /**
     * The authenticator selection dialog, nnl_mfac_uaf_select_authenticator with a row per
     * combination; a policy check or a single combination passes without asking.
     */
    private static AuthenticatorFilterOutParams selectInDialog(AuthenticatorFilterInParams in) {
        // Starts as a copy of the full list, which is returned unchanged when no dialog is needed:
        // a policy check, at most one combination, or no activity to show it on.
        AuthenticatorFilterOutParams out = keep(in, combination -> true);
        if (in.checkPolicy || in.authenticators.size() <= 1 || in.activityProxy == null) {
            return out;
        }
        Activity activity = in.activityProxy.getWorkerActivity();
        // The calling thread waits on this semaphore until a dialog handler releases it, so the
        // caller must be off the UI thread, which would otherwise block before it could deliver
        // the click.
        Semaphore chosen = new Semaphore(0);
        // A one-element array so the click handler can write the chosen position from inside a
        // lambda; -1 means nothing was picked, and the release and acquire order that write before
        // the read below.
        int[] index = {-1};
        activity.runOnUiThread(() -> {
            NnlMfacUafSelectAuthenticatorBinding binding = NnlMfacUafSelectAuthenticatorBinding.inflate(activity.getLayoutInflater());
            // Not cancelable, so the dialog closes only through the two handlers below, and each
            // of them releases the waiting thread.
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(binding.getRoot()).setCancelable(false).create();
            binding.authListView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return in.authenticators.size();
                }

                @Override
                public Object getItem(int position) {
                    return in.authenticators.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    NnlMfacUafAuthenticatorRowBinding row = NnlMfacUafAuthenticatorRowBinding.inflate(activity.getLayoutInflater(), parent, false);
                    // Each row shows only the first authenticator of its combination.
                    AuthenticatorInfo first = in.authenticators.get(position).get(0);
                    row.itemTitle.setText(first.title);
                    row.itemDescription.setText(first.description);
                    if (first.icon != null && first.icon.startsWith("data:image/png;base64,")) {
                        // 22 is the length of the data:image/png;base64, prefix, so only the
                        // Base64 payload is decoded; icons in any other form leave the row without
                        // an image.
                        byte[] png = Base64.decode(first.icon.substring(22), Base64.DEFAULT);
                        row.itemIcon.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                    }
                    return row.getRoot();
                }
            });
            binding.authListView.setOnItemClickListener((parent, view, position, id) -> {
                index[0] = position;
                dialog.dismiss();
                chosen.release();
            });
            // Cancel releases without setting the index, so it stays -1.
            binding.cancelButton.setOnClickListener(v -> {
                dialog.dismiss();
                chosen.release();
            });
            dialog.show();
        });
        chosen.acquireUninterruptibly();
        // A cancel yields an empty list with mOperationCanceled set; a pick yields a one-element
        // list holding the chosen combination.
        if (index[0] < 0) {
            out.mOperationCanceled = true;
            out.mAuthenticators = new ArrayList<>();
        } else {
            List<List<AuthenticatorInfo>> selected = new ArrayList<>();
            selected.add(in.authenticators.get(index[0]));
            out.mAuthenticators = selected;
        }
        return out;
    }
}
