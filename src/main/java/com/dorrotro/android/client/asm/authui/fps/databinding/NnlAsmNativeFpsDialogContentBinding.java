/*
 * Holds typed references for the fingerprint dialog content layout: a fingerprint text, a
 * description, an icon and a status text inside a LinearLayout root. inflate creates the layout
 * and hands it to bind. bind checks the required children in a fixed order and builds the binding
 * only when all of them are found. The container binding calls bind on its included view, so this
 * class also serves as the nested part of that dialog.
 */
package com.dorrotro.android.client.asm.authui.fps.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.asm.authui.fps.R;

public final class NnlAsmNativeFpsDialogContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fingerprint;

  @NonNull
  public final LinearLayout fingerprintContainer;

  @NonNull
  public final TextView fingerprintDescription;

  @NonNull
  public final ImageView fingerprintIcon;

  @NonNull
  public final TextView fingerprintStatus;

  private NnlAsmNativeFpsDialogContentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fingerprint, @NonNull LinearLayout fingerprintContainer,
      @NonNull TextView fingerprintDescription, @NonNull ImageView fingerprintIcon,
      @NonNull TextView fingerprintStatus) {
    this.rootView = rootView;
    this.fingerprint = fingerprint;
    this.fingerprintContainer = fingerprintContainer;
    this.fingerprintDescription = fingerprintDescription;
    this.fingerprintIcon = fingerprintIcon;
    this.fingerprintStatus = fingerprintStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view afterwards only when asked. A null parent is
    // allowed only while attachToParent is false.
    View root = inflater.inflate(R.layout.nnl_asm_native_fps_dialog_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAsmNativeFpsDialogContentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fingerprint;
      TextView fingerprint = rootView.findViewById(id);
      if (fingerprint == null) {
        break missingId;
      }

      // The container is the root itself, cast rather than looked up, so it and getRoot return the
      // same LinearLayout. A root of another type throws ClassCastException here, after the
      // fingerprint lookup but before the remaining ones.
      LinearLayout fingerprintContainer = (LinearLayout) rootView;

      id = R.id.fingerprint_description;
      TextView fingerprintDescription = rootView.findViewById(id);
      if (fingerprintDescription == null) {
        break missingId;
      }

      id = R.id.fingerprint_icon;
      ImageView fingerprintIcon = rootView.findViewById(id);
      if (fingerprintIcon == null) {
        break missingId;
      }

      id = R.id.fingerprint_status;
      TextView fingerprintStatus = rootView.findViewById(id);
      if (fingerprintStatus == null) {
        break missingId;
      }

      return new NnlAsmNativeFpsDialogContentBinding((LinearLayout) rootView, fingerprint,
          fingerprintContainer, fingerprintDescription, fingerprintIcon, fingerprintStatus);
    }
    // id names the first missing child. For example, if the icon is absent, id was last set to
    // R.id.fingerprint_icon, the status lookup never runs, and the message names the icon
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
