/*
 * Binds the qr_capture layout: inflate() builds it, and bind() looks up the camera preview by id
 * and exposes the root RelativeLayout both as the root and as topLayout.
 */
package com.dorrotro.android.client.oobsdk.vision.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.oobsdk.vision.R;
import com.dorrotro.android.client.oobsdk.vision.camera.CameraSourcePreview;

public final class QrCaptureBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CameraSourcePreview preview;

  @NonNull
  public final RelativeLayout topLayout;

  private QrCaptureBinding(@NonNull RelativeLayout rootView, @NonNull CameraSourcePreview preview,
      @NonNull RelativeLayout topLayout) {
    this.rootView = rootView;
    this.preview = preview;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching and then added by hand; when attachToParent is true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.qr_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrCaptureBinding bind(@NonNull View rootView) {
    int id;
    // A missing preview breaks out of this block to the throw below, which names the missing id.
    missingId: {
      id = R.id.preview;
      CameraSourcePreview preview = rootView.findViewById(id);
      if (preview == null) {
        break missingId;
      }

      // topLayout is the root view itself, so the root must be a RelativeLayout.
      RelativeLayout topLayout = (RelativeLayout) rootView;

      return new QrCaptureBinding((RelativeLayout) rootView, preview, topLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
