/*
 * Wraps the confirmation layout's inflated root and six child views so callers get typed
 * references without repeated lookups. Both inflate overloads pass the inflated root to bind,
 * which can also be called on a view inflated elsewhere. bind looks up each required child by ID
 * in a fixed order and builds a holder of final fields. The first child not found ends binding
 * with a NullPointerException naming that ID.
 */
package com.dorrotro.android.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dorrotro.android.common.R;

public final class NnlAsmsdkCorConfConfirmationLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button asmPresenceAuthorizeButton;

  @NonNull
  public final Button asmPresenceDeclineButton;

  @NonNull
  public final TextView asmPresenceTextView;

  @NonNull
  public final LinearLayout buttonsContainer;

  @NonNull
  public final ScrollView extScrollView;

  @NonNull
  public final ImageView transactionContent;

  private NnlAsmsdkCorConfConfirmationLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull Button asmPresenceAuthorizeButton, @NonNull Button asmPresenceDeclineButton,
      @NonNull TextView asmPresenceTextView, @NonNull LinearLayout buttonsContainer,
      @NonNull ScrollView extScrollView, @NonNull ImageView transactionContent) {
    this.rootView = rootView;
    this.asmPresenceAuthorizeButton = asmPresenceAuthorizeButton;
    this.asmPresenceDeclineButton = asmPresenceDeclineButton;
    this.asmPresenceTextView = asmPresenceTextView;
    this.buttonsContainer = buttonsContainer;
    this.extScrollView = extScrollView;
    this.transactionContent = transactionContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NnlAsmsdkCorConfConfirmationLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NnlAsmsdkCorConfConfirmationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater returns the layout root rather than parent,
    // while parent still supplies the root's layout params. Attaching is done by hand below, and a
    // true flag with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.nnl_asmsdk_cor_conf_confirmation_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NnlAsmsdkCorConfConfirmationLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so a break leaves it naming the view just missed. For
    // example, if the decline button is absent, binding stops there, the text view and later IDs
    // are never searched, and the message names asm_presence_decline_button.
    missingId: {
      id = R.id.asm_presence_authorize_button;
      Button asmPresenceAuthorizeButton = rootView.findViewById(id);
      if (asmPresenceAuthorizeButton == null) {
        break missingId;
      }

      id = R.id.asm_presence_decline_button;
      Button asmPresenceDeclineButton = rootView.findViewById(id);
      if (asmPresenceDeclineButton == null) {
        break missingId;
      }

      id = R.id.asm_presence_text_view;
      TextView asmPresenceTextView = rootView.findViewById(id);
      if (asmPresenceTextView == null) {
        break missingId;
      }

      id = R.id.buttons_container;
      LinearLayout buttonsContainer = rootView.findViewById(id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.ext_scroll_view;
      ScrollView extScrollView = rootView.findViewById(id);
      if (extScrollView == null) {
        break missingId;
      }

      id = R.id.transaction_content;
      ImageView transactionContent = rootView.findViewById(id);
      if (transactionContent == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new NnlAsmsdkCorConfConfirmationLayoutBinding((RelativeLayout) rootView,
          asmPresenceAuthorizeButton, asmPresenceDeclineButton, asmPresenceTextView,
          buttonsContainer, extScrollView, transactionContent);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
