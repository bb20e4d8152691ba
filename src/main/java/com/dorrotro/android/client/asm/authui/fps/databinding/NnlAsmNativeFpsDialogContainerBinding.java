/*
 * Holds typed references to the views of the fingerprint dialog container layout, plus a nested
 * binding for the included content layout. Callers either use one of the inflate overloads, which
 * delegate to bind, or call bind on a view that is already inflated. bind looks up each required
 * child by id and throws as soon as one is absent. The root view also serves as topLinearLayout,
 * so both fields refer to the same object.
 */
package com.dorrotro.android.client.asm.authui.fps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.asm.authui.fps.R;

public final class NnlAsmNativeFpsDialogContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final Button fallbackButton;

  @NonNull
  public final NnlAsmNativeFpsDialogContentBinding includedFpsDialog;

  @NonNull
  public final Button okCancelButton;

  @NonNull
  public final LinearLayout topLinearLayout;

  private NnlAsmNativeFpsDialogContainerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonPanel, @NonNull Button fallbackButton,
      @NonNull NnlAsmNativeFpsDialogContentBinding includedFpsDialog,
      @NonNull Button okCancelButton, @NonNull LinearLayout topLinearLayout) {
    this.rootView = rootView;
    this.buttonPanel = buttonPanel;
    this.fallbackButton = fallbackButton;
    this.includedFpsDialog = includedFpsDialog;
    this.okCancelButton = okCancelButton;
    this.topLinearLayout = topLinearLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attach set to false and added by hand afterwards. A
    // non-null parent still supplies the layout parameters. When attachToParent is true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.nnl_asm_native_fps_dialog_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContainerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.buttonPanel;
      LinearLayout buttonPanel = rootView.findViewById(id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.fallback_button;
      Button fallbackButton = rootView.findViewById(id);
      if (fallbackButton == null) {
        break missingId;
      }

      id = R.id.included_fps_dialog;
      View includedFpsDialog = rootView.findViewById(id);
      if (includedFpsDialog == null) {
        break missingId;
      }
      // The included view is bound by the content binding itself. A child missing inside it is
      // therefore reported from that class's bind, not from this one.
      NnlAsmNativeFpsDialogContentBinding binding_includedFpsDialog = NnlAsmNativeFpsDialogContentBinding.bind(includedFpsDialog);

      id = R.id.ok_cancel_button;
      Button okCancelButton = rootView.findViewById(id);
      if (okCancelButton == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a LinearLayout makes bind throw
      // ClassCastException.
      LinearLayout topLinearLayout = (LinearLayout) rootView;

      return new NnlAsmNativeFpsDialogContainerBinding((LinearLayout) rootView, buttonPanel,
          fallbackButton, binding_includedFpsDialog, okCancelButton, topLinearLayout);
    }
    // Reached only through a break. At that point id holds the first required id that was not
    // found, and getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
