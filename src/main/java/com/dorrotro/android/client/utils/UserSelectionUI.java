package com.dorrotro.android.client.utils;

import android.content.Context;

import java.util.ArrayList;

/**
 * Asks the user which of several registered users to authenticate as.
 */
public abstract class UserSelectionUI {
    /**
     * @return the index of the chosen name, or -1 when the user cancels
     */
    public abstract int openUI(Context context, ArrayList<String> listNames, boolean isLocked);
}
