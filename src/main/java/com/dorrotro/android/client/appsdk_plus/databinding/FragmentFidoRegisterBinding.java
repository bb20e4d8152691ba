/*
 * Binds the fragment_fido_register layout, a ScrollView root with one required child LinearLayout,
 * ll_list. inflate creates the view tree and passes it to bind, which checks for the child and
 * wraps both.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.appsdk_plus.R;

public final class FragmentFidoRegisterBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout llList;

  private FragmentFidoRegisterBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout llList) {
    this.rootView = rootView;
    this.llList = llList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFidoRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFidoRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and added by hand only when attachToParent is true, so the
    // one-argument path's null parent is never dereferenced.
    View root = inflater.inflate(R.layout.fragment_fido_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFidoRegisterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // ll_list is the only required view; if it is absent, the block is left and the exception
      // below names it.
      id = R.id.ll_list;
      LinearLayout llList = rootView.findViewById(id);
      if (llList == null) {
        break missingId;
      }

      // The unchecked cast requires rootView to be a ScrollView.
      return new FragmentFidoRegisterBinding((ScrollView) rootView, llList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
