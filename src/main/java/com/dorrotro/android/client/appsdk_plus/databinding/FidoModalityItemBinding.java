/*
 * Binds the views of the fido_modality_item layout (an icon, a title, a switch, a register button,
 * an add image and an inner container) to typed final fields. Both inflate overloads funnel into
 * bind, which resolves every child by ID before building the holder. getRoot hands back the top
 * LinearLayout that was inflated or passed in.
 */
package com.dorrotro.android.client.appsdk_plus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.client.appsdk_plus.R;

public final class FidoModalityItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGenericRegister;

  @NonNull
  public final LinearLayout itemContainer;

  @NonNull
  public final ImageView ivAddMethod;

  @NonNull
  public final ImageView ivModalityIcon;

  @NonNull
  public final Switch switchBtnRegDereg;

  @NonNull
  public final TextView tvModalityTitle;

  private FidoModalityItemBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnGenericRegister, @NonNull LinearLayout itemContainer,
      @NonNull ImageView ivAddMethod, @NonNull ImageView ivModalityIcon,
      @NonNull Switch switchBtnRegDereg, @NonNull TextView tvModalityTitle) {
    this.rootView = rootView;
    this.btnGenericRegister = btnGenericRegister;
    this.itemContainer = itemContainer;
    this.ivAddMethod = ivAddMethod;
    this.ivModalityIcon = ivModalityIcon;
    this.switchBtnRegDereg = switchBtnRegDereg;
    this.tvModalityTitle = tvModalityTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FidoModalityItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FidoModalityItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets parent supply layout params, while the
    // explicit addView below attaches the row only when asked.
    View root = inflater.inflate(R.layout.fido_modality_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FidoModalityItemBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so when the labeled block is left by break it still
    // names the view that was missing.
    int id;
    // The lookups run in a fixed order and stop at the first absent view. For example, if
    // iv_add_method is absent, the button and container already found are dropped and the
    // exception names iv_add_method.
    missingId: {
      id = R.id.btn_generic_register;
      Button btnGenericRegister = rootView.findViewById(id);
      if (btnGenericRegister == null) {
        break missingId;
      }

      id = R.id.item_container;
      LinearLayout itemContainer = rootView.findViewById(id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.iv_add_method;
      ImageView ivAddMethod = rootView.findViewById(id);
      if (ivAddMethod == null) {
        break missingId;
      }

      id = R.id.iv_modality_icon;
      ImageView ivModalityIcon = rootView.findViewById(id);
      if (ivModalityIcon == null) {
        break missingId;
      }

      id = R.id.switch_btn_reg_dereg;
      Switch switchBtnRegDereg = rootView.findViewById(id);
      if (switchBtnRegDereg == null) {
        break missingId;
      }

      id = R.id.tv_modality_title;
      TextView tvModalityTitle = rootView.findViewById(id);
      if (tvModalityTitle == null) {
        break missingId;
      }

      // The root is cast without a check, so bind expects a LinearLayout as the view passed in;
      // any other type throws ClassCastException.
      return new FidoModalityItemBinding((LinearLayout) rootView, btnGenericRegister, itemContainer,
          ivAddMethod, ivModalityIcon, switchBtnRegDereg, tvModalityTitle);
    }
    // getResourceName turns the numeric ID into its resource name, so the message shows the name
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
