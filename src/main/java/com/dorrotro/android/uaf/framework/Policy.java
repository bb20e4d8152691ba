/*
 * Matches a UAF policy's JSON against the authenticators an ASM reports. match goes through each
 * accepted set, and the recursive assign picks one distinct authenticator for each criteria entry,
 * trying them in list order and dropping any that a disallowed entry catches. matches checks one
 * criteria object field by field. It uses the key ids held per authenticator index for keyIDs, and
 * when needKeys is set it requires at least one held key. Nothing is stored: every call receives
 * the policy, the authenticator list and the key map.
 */
package com.dorrotro.android.uaf.framework;

import com.dorrotro.android.client.asm.api.uaf.json.AuthenticatorInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A UAF policy (FIDO UAF Protocol, Policy and MatchCriteria) matched against the ASM's
 * authenticators and the keys each holds for the AppID.
 */
public final class Policy {
    private Policy() {
    }

    /**
     * The combinations of authenticators the policy accepts, in its order: for each accepted set,
     * every way of matching its criteria to distinct authenticators, none of them disallowed.
     *
     * @param keys the key ids each authenticator (by index) holds for the AppID
     * @param needKeys authentication: an authenticator must hold a key for the AppID
     */
    public static List<List<AuthenticatorInfo>> match(JsonObject policy, List<AuthenticatorInfo> authenticators,
                                                      Map<Short, Set<String>> keys, boolean needKeys) {
        // All accepted sets feed one list, so a combination that two sets produce appears once, at
        // the position of the first set that produced it.
        List<List<AuthenticatorInfo>> combinations = new ArrayList<>();
        for (JsonElement set : policy.getAsJsonArray("accepted")) {
            assign(set.getAsJsonArray(), 0, new ArrayList<>(), policy, authenticators, keys, needKeys, combinations);
        }
        return combinations;
    }

    /**
     * Depth-first backtracking: next is the criteria entry being filled, and chosen holds the
     * picks for the entries before it. Example: two criteria and authenticators A and B that both
     * fit both give [A,B] then [B,A]. Two criteria and only one authenticator give nothing,
     * because an authenticator is never reused within a combination.
     */
    private static void assign(JsonArray set, int next, List<AuthenticatorInfo> chosen, JsonObject policy,
                               List<AuthenticatorInfo> authenticators, Map<Short, Set<String>> keys, boolean needKeys,
                               List<List<AuthenticatorInfo>> combinations) {
        if (next == set.size()) {
            // List equality is element by element and ordered, so [A,B] and [B,A] are both kept;
            // only an identical sequence from another set is skipped.
            if (!combinations.contains(chosen)) {
                // A copy is needed because chosen keeps changing as the recursion backtracks.
                combinations.add(new ArrayList<>(chosen));
            }
            return;
        }
        for (AuthenticatorInfo info : authenticators) {
            // The disallowed check runs with needKeys false, so a disallowed entry catches an
            // authenticator whether or not it holds keys.
            if (!chosen.contains(info) && !isDisallowed(policy, info, keys)
                    && matches(set.get(next).getAsJsonObject(), info, keys.get(info.authenticatorIndex), needKeys)) {
                chosen.add(info);
                assign(set, next + 1, chosen, policy, authenticators, keys, needKeys, combinations);
                // Undoes the pick so that the loop can try the next authenticator for the same
                // criteria entry.
                chosen.remove(chosen.size() - 1);
            }
        }
    }

    public static boolean isDisallowed(JsonObject policy, AuthenticatorInfo info, Map<Short, Set<String>> keys) {
        // Without a disallowed field, every authenticator is allowed.
        if (!policy.has("disallowed")) {
            return false;
        }
        for (JsonElement criteria : policy.getAsJsonArray("disallowed")) {
            if (matches(criteria.getAsJsonObject(), info, keys.get(info.authenticatorIndex), false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every field the criteria name must fit: aaid, keyIDs (held by the authenticator),
     * userVerification, keyProtection, matcherProtection and attachmentHint (masks that must
     * overlap), tcDisplay, authenticationAlgorithms, assertionSchemes, attestationTypes.
     */
    public static boolean matches(JsonObject criteria, AuthenticatorInfo info, Set<String> heldKeys, boolean needKeys) {
        if (criteria.has("aaid") && !contains(criteria.getAsJsonArray("aaid"), info.aaid)) {
            return false;
        }
        if (criteria.has("keyIDs")) {
            boolean held = false;
            for (JsonElement keyID : criteria.getAsJsonArray("keyIDs")) {
                // A null heldKeys, as for an index missing from the map, holds nothing; any single
                // listed id that is held is enough.
                held |= heldKeys != null && heldKeys.contains(keyID.getAsString());
            }
            if (!held) {
                return false;
            }
        } else if (needKeys && (heldKeys == null || heldKeys.isEmpty())) {
            return false;
        }
        // The first field that fails stops the chain. The algorithm number is compared as its
        // decimal string: algorithm 1 fits an array entry 1 or "1".
        return overlaps(criteria, "userVerification", info.userVerification)
                && overlaps(criteria, "keyProtection", info.keyProtection)
                && overlaps(criteria, "matcherProtection", info.matcherProtection)
                && overlaps(criteria, "attachmentHint", info.attachmentHint)
                && overlaps(criteria, "tcDisplay", info.tcDisplay)
                && (!criteria.has("authenticationAlgorithms") || contains(criteria.getAsJsonArray("authenticationAlgorithms"), String.valueOf(info.authenticationAlgorithm)))
                && (!criteria.has("assertionSchemes") || contains(criteria.getAsJsonArray("assertionSchemes"), info.assertionScheme))
                && (!criteria.has("attestationTypes") || anyOf(criteria.getAsJsonArray("attestationTypes"), info.attestationTypes));
    }

    private static boolean overlaps(JsonObject criteria, String field, Number value) {
        // The masks must share a bit. Example: criteria 0x02 against value 0x06 gives 0x02 and
        // passes, while against 0x04 it gives 0 and fails. A null value fails only when the
        // criteria name the field.
        return !criteria.has(field) || (value != null && (criteria.get(field).getAsLong() & value.longValue()) != 0);
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            // Exact, case-sensitive match on each element's string form.
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyOf(JsonArray array, List<Short> values) {
        for (JsonElement element : array) {
            // A null list of the authenticator's values makes every element fail, so criteria
            // naming attestationTypes then fail.
            if (values != null && values.contains(element.getAsShort())) {
                return true;
            }
        }
        return false;
    }
}
