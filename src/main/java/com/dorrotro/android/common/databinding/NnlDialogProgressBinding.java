/*
 * Holds the progress dialog layout's root, its progress bar and its text view. inflate hands the
 * inflated root to bind, which looks up both children but, unlike the other bindings, never
 * throws, so each field may be null.
 */
package com.dorrotro.android.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.common.R;

public final class NnlDialogProgressBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @Nullable
  public final ProgressBar progressBar;

  @Nullable
  public final TextView textView;

  private NnlDialogProgressBinding(@NonNull View rootView, @Nullable ProgressBar progressBar,
      @Nullable TextView textView) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.textView = textView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlDialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlDialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view the layout root, which bind needs;
    // attaching to parent happens manually right after.
    View root = inflater.inflate(R.layout.nnl_dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlDialogProgressBinding bind(@NonNull View rootView) {
    // Both views are optional in this layout, so no presence check is made
    ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
    TextView textView = rootView.findViewById(R.id.textView);
    // rootView stays a plain View, so no cast can fail here, and callers must null-check
    // progressBar and textView before use.
    return new NnlDialogProgressBinding(rootView, progressBar, textView);
  }
}
