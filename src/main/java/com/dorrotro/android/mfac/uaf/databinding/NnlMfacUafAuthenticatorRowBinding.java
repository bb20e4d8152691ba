/*
 * Binds one authenticator row layout to typed references for its description, icon and title
 * views. bind checks the three children in that order and throws a NullPointerException with the
 * first missing view's resource name. Otherwise it casts the root to RelativeLayout and returns a
 * holder whose fields never change. Both inflate overloads end in bind, so a row built either way
 * is checked the same way.
 */
package com.dorrotro.android.mfac.uaf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.mfac.uaf.R;

public final class NnlMfacUafAuthenticatorRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView itemDescription;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemTitle;

  private NnlMfacUafAuthenticatorRowBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView itemDescription, @NonNull ImageView itemIcon, @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemDescription = itemDescription;
    this.itemIcon = itemIcon;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlMfacUafAuthenticatorRowBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlMfacUafAuthenticatorRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.nnl_mfac_uaf_authenticator_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlMfacUafAuthenticatorRowBinding bind(@NonNull View rootView) {
    int id;
    // A break from any null check skips the constructor and lands on the throw below. For example,
    // a layout without item_icon fails after item_description resolves, and item_title is never
    // searched.
    missingId: {
      id = R.id.item_description;
      TextView itemDescription = rootView.findViewById(id);
      if (itemDescription == null) {
        break missingId;
      }

      id = R.id.item_icon;
      ImageView itemIcon = rootView.findViewById(id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = rootView.findViewById(id);
      if (itemTitle == null) {
        break missingId;
      }

      return new NnlMfacUafAuthenticatorRowBinding((RelativeLayout) rootView, itemDescription,
          itemIcon, itemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
