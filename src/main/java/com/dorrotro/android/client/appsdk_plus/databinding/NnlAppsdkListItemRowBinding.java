/*
 * Binds the nnl_appsdk_list_item_row layout, a LinearLayout row with a name text, remove and
 * rename images and a last-used text. inflate produces the row from the layout, and bind resolves
 * its four children by ID in order. A constructed binding therefore exposes all four as non-null
 * final fields alongside its root.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.appsdk_plus.R;

public final class NnlAppsdkListItemRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView listItemName;

  @NonNull
  public final ImageView listItemRemoveButton;

  @NonNull
  public final ImageView listItemRenameButton;

  @NonNull
  public final TextView tvLastUsed;

  private NnlAppsdkListItemRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView listItemName, @NonNull ImageView listItemRemoveButton,
      @NonNull ImageView listItemRenameButton, @NonNull TextView tvLastUsed) {
    this.rootView = rootView;
    this.listItemName = listItemName;
    this.listItemRemoveButton = listItemRemoveButton;
    this.listItemRenameButton = listItemRenameButton;
    this.tvLastUsed = tvLastUsed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAppsdkListItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAppsdkListItemRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated without attaching. When a parent is given, it only supplies layout
    // params unless attachToParent asks for addView.
    View root = inflater.inflate(R.layout.nnl_appsdk_list_item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAppsdkListItemRowBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first. With tv_last_used absent, the three views already
    // found are dropped and the message names tv_last_used.
    missingId: {
      id = R.id.list_item_name;
      TextView listItemName = rootView.findViewById(id);
      if (listItemName == null) {
        break missingId;
      }

      id = R.id.list_item_remove_button;
      ImageView listItemRemoveButton = rootView.findViewById(id);
      if (listItemRemoveButton == null) {
        break missingId;
      }

      id = R.id.list_item_rename_button;
      ImageView listItemRenameButton = rootView.findViewById(id);
      if (listItemRenameButton == null) {
        break missingId;
      }

      id = R.id.tv_last_used;
      TextView tvLastUsed = rootView.findViewById(id);
      if (tvLastUsed == null) {
        break missingId;
      }

      // Reaching this line means all four views were found; the root must be a LinearLayout for
      // the cast to succeed.
      return new NnlAppsdkListItemRowBinding((LinearLayout) rootView, listItemName,
          listItemRemoveButton, listItemRenameButton, tvLastUsed);
    }
    // The ID of the failed lookup is turned into its resource name, so the exception message
    // identifies the missing view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
