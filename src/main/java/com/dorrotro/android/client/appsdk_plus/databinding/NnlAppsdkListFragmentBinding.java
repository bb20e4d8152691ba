/*
 * Binds the nnl_appsdk_list_fragment layout, whose RelativeLayout root holds a remove-all button,
 * an empty-state text, a divider view, a list container and a top bar. inflate builds the tree
 * from the layout resource. bind then checks each of the five children by ID before wrapping them,
 * so every field of a constructed binding is non-null.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.appsdk_plus.R;

public final class NnlAppsdkListFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnRemoveAll;

  @NonNull
  public final TextView emptylvTokens;

  /**
   * line3 is typed as a plain View, so no particular widget class is required for it.
   */
  @NonNull
  public final View line3;

  @NonNull
  public final LinearLayout llTokens;

  @NonNull
  public final LinearLayout lytTop;

  private NnlAppsdkListFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnRemoveAll, @NonNull TextView emptylvTokens, @NonNull View line3,
      @NonNull LinearLayout llTokens, @NonNull LinearLayout lytTop) {
    this.rootView = rootView;
    this.btnRemoveAll = btnRemoveAll;
    this.emptylvTokens = emptylvTokens;
    this.line3 = line3;
    this.llTokens = llTokens;
    this.lytTop = lytTop;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAppsdkListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAppsdkListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated detached; it is attached through addView only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.nnl_appsdk_list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAppsdkListFragmentBinding bind(@NonNull View rootView) {
    // id is rewritten before each lookup, so after a break it still holds the ID that was not
    // found. For instance, it holds R.id.line3 when the divider is absent and the three views
    // before it were found.
    int id;
    missingId: {
      id = R.id.btnRemoveAll;
      Button btnRemoveAll = rootView.findViewById(id);
      if (btnRemoveAll == null) {
        break missingId;
      }

      id = R.id.emptylvTokens;
      TextView emptylvTokens = rootView.findViewById(id);
      if (emptylvTokens == null) {
        break missingId;
      }

      id = R.id.line3;
      View line3 = rootView.findViewById(id);
      if (line3 == null) {
        break missingId;
      }

      id = R.id.ll_tokens;
      LinearLayout llTokens = rootView.findViewById(id);
      if (llTokens == null) {
        break missingId;
      }

      id = R.id.lyt_top;
      LinearLayout lytTop = rootView.findViewById(id);
      if (lytTop == null) {
        break missingId;
      }

      // All five lookups passed. The root is cast to RelativeLayout without a check, so binding a
      // view of another type throws ClassCastException.
      return new NnlAppsdkListFragmentBinding((RelativeLayout) rootView, btnRemoveAll, emptylvTokens,
          line3, llTokens, lytTop);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
