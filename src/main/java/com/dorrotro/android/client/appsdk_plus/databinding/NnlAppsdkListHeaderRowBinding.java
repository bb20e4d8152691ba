/*
 * Binds the nnl_appsdk_list_header_row layout, a LinearLayout root with a single TextView,
 * list_header_name. inflate creates the row from the layout and hands it to bind, which finds the
 * text view and throws at once when it is absent.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.appsdk_plus.R;

public final class NnlAppsdkListHeaderRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView listHeaderName;

  private NnlAppsdkListHeaderRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView listHeaderName) {
    this.rootView = rootView;
    this.listHeaderName = listHeaderName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAppsdkListHeaderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAppsdkListHeaderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below keeps attaching under this method's control,
    // and it happens only when attachToParent is true.
    View root = inflater.inflate(R.layout.nnl_appsdk_list_header_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAppsdkListHeaderRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.list_header_name;
      // findViewById searches the root and its descendants. A null result leaves the block, and
      // the exception below names list_header_name.
      TextView listHeaderName = rootView.findViewById(id);
      if (listHeaderName == null) {
        break missingId;
      }

      // The cast assumes the root of the bound view is a LinearLayout.
      return new NnlAppsdkListHeaderRowBinding((LinearLayout) rootView, listHeaderName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
