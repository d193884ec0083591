/*
 * Binds the logout_activity layout. inflate builds the tree from R.layout.logout_activity, and
 * bind finds its ten required children and then builds the binding with the root cast to
 * LinearLayout. Unlike the plain view fields, rlHead holds a nested HeadBarLayoutBinding made by
 * passing the view found under R.id.rl_head to HeadBarLayoutBinding.bind. A missing id ends bind
 * with an exception that names that id.
 */
package com.evsatro.runfast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.evsatro.runfast.R;

public final class LogoutActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final LinearLayout llCall;

  @NonNull
  public final LinearLayout llLogOut;

  @NonNull
  public final LinearLayout llLogouting;

  /**
   * This field is a second binding, not a view; it is created in bind from the view found under
   * R.id.rl_head.
   */
  @NonNull
  public final HeadBarLayoutBinding rlHead;

  @NonNull
  public final RecyclerView rvLogoutPremise;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvLogoutTips;

  @NonNull
  public final TextView tvTel;

  @NonNull
  public final TextView tvTels;

  private LogoutActivityBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnLogout,
      @NonNull LinearLayout llCall, @NonNull LinearLayout llLogOut,
      @NonNull LinearLayout llLogouting, @NonNull HeadBarLayoutBinding rlHead,
      @NonNull RecyclerView rvLogoutPremise, @NonNull TextView tvAgreement,
      @NonNull TextView tvLogoutTips, @NonNull TextView tvTel, @NonNull TextView tvTels) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.llCall = llCall;
    this.llLogOut = llLogOut;
    this.llLogouting = llLogouting;
    this.rlHead = rlHead;
    this.rvLogoutPremise = rvLogoutPremise;
    this.tvAgreement = tvAgreement;
    this.tvLogoutTips = tvLogoutTips;
    this.tvTel = tvTel;
    this.tvTels = tvTels;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogoutActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogoutActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout parameters. If attachToParent is true and parent is
    // null, the addView below throws NullPointerException.
    View root = inflater.inflate(R.layout.logout_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogoutActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On each miss, control leaves this block with id set to the failing lookup, so the error path
    // reports the first absent view in the order below.
    missingId: {
      id = R.id.btn_logout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.llCall;
      LinearLayout llCall = ViewBindings.findChildViewById(rootView, id);
      if (llCall == null) {
        break missingId;
      }

      id = R.id.llLogOut;
      LinearLayout llLogOut = ViewBindings.findChildViewById(rootView, id);
      if (llLogOut == null) {
        break missingId;
      }

      id = R.id.llLogouting;
      LinearLayout llLogouting = ViewBindings.findChildViewById(rootView, id);
      if (llLogouting == null) {
        break missingId;
      }

      id = R.id.rl_head;
      // The view is fetched as plain View because only the nested binding keeps a typed reference.
      // It is null-checked before the nested bind, so an absent rl_head is reported with its own
      // id.
      View rlHead = ViewBindings.findChildViewById(rootView, id);
      if (rlHead == null) {
        break missingId;
      }
      // The nested bind runs partway through the sequence, before rvLogoutPremise and the later
      // views are checked, so it is called even when a later lookup then fails.
      HeadBarLayoutBinding binding_rlHead = HeadBarLayoutBinding.bind(rlHead);

      id = R.id.rvLogoutPremise;
      RecyclerView rvLogoutPremise = ViewBindings.findChildViewById(rootView, id);
      if (rvLogoutPremise == null) {
        break missingId;
      }

      id = R.id.tv_agreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tvLogoutTips;
      TextView tvLogoutTips = ViewBindings.findChildViewById(rootView, id);
      if (tvLogoutTips == null) {
        break missingId;
      }

      id = R.id.tv_tel;
      TextView tvTel = ViewBindings.findChildViewById(rootView, id);
      if (tvTel == null) {
        break missingId;
      }

      id = R.id.tvTels;
      TextView tvTels = ViewBindings.findChildViewById(rootView, id);
      if (tvTels == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root. The constructor receives the nested binding, not the
      // raw rl_head view.
      return new LogoutActivityBinding((LinearLayout) rootView, btnLogout, llCall, llLogOut,
          llLogouting, binding_rlHead, rvLogoutPremise, tvAgreement, tvLogoutTips, tvTel, tvTels);
    }
    // id still holds the id of the failed lookup, and getResourceName gives its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
