/*
 * Binds the authenticator selection layout: a list view, a buttons container, a cancel button and
 * two text views. Both inflate overloads inflate the layout unattached, optionally add it to
 * parent, and pass the root to bind. bind searches the five IDs in a fixed order, stops at the
 * first one not found and throws a NullPointerException carrying its resource name. When all five
 * resolve, it casts the root to RelativeLayout and returns a holder of final fields.
 */
package com.dorrotro.android.mfac.uaf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.mfac.uaf.R;

public final class NnlMfacUafSelectAuthenticatorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView authListView;

  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextView longClick;

  /**
   * Private, so bind is the only caller, and every field is already known to be non-null.
   */
  private NnlMfacUafSelectAuthenticatorBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView authListView, @NonNull LinearLayout buttons, @NonNull Button cancelButton,
      @NonNull TextView dialogTitle, @NonNull TextView longClick) {
    this.rootView = rootView;
    this.authListView = authListView;
    this.buttons = buttons;
    this.cancelButton = cancelButton;
    this.dialogTitle = dialogTitle;
    this.longClick = longClick;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlMfacUafSelectAuthenticatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlMfacUafSelectAuthenticatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.nnl_mfac_uaf_select_authenticator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlMfacUafSelectAuthenticatorBinding bind(@NonNull View rootView) {
    int id;
    // Order matters only for the error: if both cancel_button and long_click are absent, the
    // exception names cancel_button because the search stops there.
    missingId: {
      id = R.id.auth_list_view;
      ListView authListView = rootView.findViewById(id);
      if (authListView == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = rootView.findViewById(id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = rootView.findViewById(id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.long_click;
      TextView longClick = rootView.findViewById(id);
      if (longClick == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails this cast with ClassCastException, even after
      // all five views were found.
      return new NnlMfacUafSelectAuthenticatorBinding((RelativeLayout) rootView, authListView,
          buttons, cancelButton, dialogTitle, longClick);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
