/*
 * Binds the select-from dialog layout: inflate builds the view tree, and bind resolves the header
 * text, list view and header container by ID into final fields. Lookups run in that order and stop
 * at the first absent view, which is reported by resource name in a NullPointerException. A
 * successful bind also requires the root to be a RelativeLayout.
 */
package com.dorrotro.android.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.common.R;

public final class NnlSelectFromDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView dialogHeaderText;

  @NonNull
  public final ListView dialogListView;

  @NonNull
  public final LinearLayout lytHeader;

  private NnlSelectFromDialogLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView dialogHeaderText, @NonNull ListView dialogListView,
      @NonNull LinearLayout lytHeader) {
    this.rootView = rootView;
    this.dialogHeaderText = dialogHeaderText;
    this.dialogListView = dialogListView;
    this.lytHeader = lytHeader;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlSelectFromDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlSelectFromDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the root take layout params from parent while the
    // inflater still returns the root itself; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.nnl_select_from_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlSelectFromDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so on a break it names the missing view. If only
    // lytHeader is absent, the two earlier lookups succeed and the message names lytHeader.
    missingId: {
      id = R.id.dialogHeaderText;
      TextView dialogHeaderText = rootView.findViewById(id);
      if (dialogHeaderText == null) {
        break missingId;
      }

      id = R.id.dialogListView;
      ListView dialogListView = rootView.findViewById(id);
      if (dialogListView == null) {
        break missingId;
      }

      id = R.id.lytHeader;
      LinearLayout lytHeader = rootView.findViewById(id);
      if (lytHeader == null) {
        break missingId;
      }

      return new NnlSelectFromDialogLayoutBinding((RelativeLayout) rootView, dialogHeaderText,
          dialogListView, lytHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
