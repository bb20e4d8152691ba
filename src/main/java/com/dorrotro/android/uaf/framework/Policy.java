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
     * The combinations of authenticators the policy accepts, in its order: each accepted set whose
     * criteria all match distinct authenticators, none of them disallowed.
     *
     * @param keys the key ids each authenticator (by index) holds for the AppID
     * @param needKeys authentication: an authenticator must hold a key for the AppID
     */
    public static List<List<AuthenticatorInfo>> match(JsonObject policy, List<AuthenticatorInfo> authenticators,
                                                      Map<Short, Set<String>> keys, boolean needKeys) {
        List<List<AuthenticatorInfo>> combinations = new ArrayList<>();
        for (JsonElement set : policy.getAsJsonArray("accepted")) {
            List<AuthenticatorInfo> combination = new ArrayList<>();
            for (JsonElement criteria : set.getAsJsonArray()) {
                for (AuthenticatorInfo info : authenticators) {
                    if (!combination.contains(info) && !isDisallowed(policy, info, keys)
                            && matches(criteria.getAsJsonObject(), info, keys.get(info.authenticatorIndex), needKeys)) {
                        combination.add(info);
                        break;
                    }
                }
            }
            if (combination.size() == set.getAsJsonArray().size() && !combinations.contains(combination)) {
                combinations.add(combination);
            }
        }
        return combinations;
    }

    public static boolean isDisallowed(JsonObject policy, AuthenticatorInfo info, Map<Short, Set<String>> keys) {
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
                held |= heldKeys != null && heldKeys.contains(keyID.getAsString());
            }
            if (!held) {
                return false;
            }
        } else if (needKeys && (heldKeys == null || heldKeys.isEmpty())) {
            return false;
        }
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
        return !criteria.has(field) || (value != null && (criteria.get(field).getAsLong() & value.longValue()) != 0);
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyOf(JsonArray array, List<Short> values) {
        for (JsonElement element : array) {
            if (values != null && values.contains(element.getAsShort())) {
                return true;
            }
        }
        return false;
    }
}
