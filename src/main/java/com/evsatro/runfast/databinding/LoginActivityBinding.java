/*
 * Wraps the login_activity layout so each of its views is reached through a typed, non-null field
 * instead of repeated lookups. Either inflate overload builds the tree from
 * R.layout.login_activity and hands its root to bind. bind looks up all thirty named children in a
 * fixed order and passes them, with the root cast to RelativeLayout, to the private constructor.
 * Instances exist only through bind, so every field is set once and refers to a view in that one
 * tree. If any id is absent, bind throws instead of returning a partly filled object.
 */
package com.evsatro.runfast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evsatro.runfast.R;

public final class LoginActivityBinding implements ViewBinding {
  /**
   * Root of the inflated tree. It is private and reached only through getRoot, and every public
   * field below refers to a view inside it.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Public fields are final and set only in the constructor, so after bind returns a binding never
   * switches to a different view.
   */
  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextView btnRegister;

  @NonNull
  public final TextView btnResetPassword;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etImageCode;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputLayout etPasswordLayout;

  @NonNull
  public final TextInputEditText etTeamTel;

  @NonNull
  public final TextInputEditText etTel;

  @NonNull
  public final TextInputLayout etTelLayout;

  @NonNull
  public final ImageView ivAgreement;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ImageView ivVerifyImage;

  @NonNull
  public final LinearLayoutCompat llAgreement;

  @NonNull
  public final LinearLayoutCompat llCodeLogin;

  @NonNull
  public final LinearLayoutCompat llLoginType;

  @NonNull
  public final LinearLayoutCompat llPwdLogin;

  @NonNull
  public final LinearLayout llTop;

  @NonNull
  public final RelativeLayout rlCode;

  @NonNull
  public final RelativeLayout rlImageCode;

  @NonNull
  public final TextInputLayout rlTeamTel;

  @NonNull
  public final View topView;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvCodeLogin;

  @NonNull
  public final TextView tvPwdLogin;

  @NonNull
  public final TextView tvReadAgreement;

  @NonNull
  public final TextView tvRegisterTip;

  @NonNull
  public final TextView tvSendCode;

  @NonNull
  public final View viewCodeLogin;

  @NonNull
  public final View viewPwdLogin;

  /**
   * The constructor is private so that instances come only from bind, which has already
   * null-checked every argument; it only stores them.
   */
  private LoginActivityBinding(@NonNull RelativeLayout rootView, @NonNull MaterialButton btnLogin,
      @NonNull TextView btnRegister, @NonNull TextView btnResetPassword,
      @NonNull TextInputEditText etCode, @NonNull TextInputEditText etImageCode,
      @NonNull TextInputEditText etPassword, @NonNull TextInputLayout etPasswordLayout,
      @NonNull TextInputEditText etTeamTel, @NonNull TextInputEditText etTel,
      @NonNull TextInputLayout etTelLayout, @NonNull ImageView ivAgreement,
      @NonNull ImageView ivLogo, @NonNull ImageView ivVerifyImage,
      @NonNull LinearLayoutCompat llAgreement, @NonNull LinearLayoutCompat llCodeLogin,
      @NonNull LinearLayoutCompat llLoginType, @NonNull LinearLayoutCompat llPwdLogin,
      @NonNull LinearLayout llTop, @NonNull RelativeLayout rlCode,
      @NonNull RelativeLayout rlImageCode, @NonNull TextInputLayout rlTeamTel,
      @NonNull View topView, @NonNull TextView tvAgreement, @NonNull TextView tvCodeLogin,
      @NonNull TextView tvPwdLogin, @NonNull TextView tvReadAgreement,
      @NonNull TextView tvRegisterTip, @NonNull TextView tvSendCode, @NonNull View viewCodeLogin,
      @NonNull View viewPwdLogin) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.btnResetPassword = btnResetPassword;
    this.etCode = etCode;
    this.etImageCode = etImageCode;
    this.etPassword = etPassword;
    this.etPasswordLayout = etPasswordLayout;
    this.etTeamTel = etTeamTel;
    this.etTel = etTel;
    this.etTelLayout = etTelLayout;
    this.ivAgreement = ivAgreement;
    this.ivLogo = ivLogo;
    this.ivVerifyImage = ivVerifyImage;
    this.llAgreement = llAgreement;
    this.llCodeLogin = llCodeLogin;
    this.llLoginType = llLoginType;
    this.llPwdLogin = llPwdLogin;
    this.llTop = llTop;
    this.rlCode = rlCode;
    this.rlImageCode = rlImageCode;
    this.rlTeamTel = rlTeamTel;
    this.topView = topView;
    this.tvAgreement = tvAgreement;
    this.tvCodeLogin = tvCodeLogin;
    this.tvPwdLogin = tvPwdLogin;
    this.tvReadAgreement = tvReadAgreement;
    this.tvRegisterTip = tvRegisterTip;
    this.tvSendCode = tvSendCode;
    this.viewCodeLogin = viewCodeLogin;
    this.viewPwdLogin = viewPwdLogin;
  }

  /**
   * Returns the same view bind received, typed as RelativeLayout, which is the top of the tree
   * that all fields belong to.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). With no parent, the root's own layout_ attributes are
   * not turned into layout parameters, and the root is not attached anywhere.
   */
  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns the inflated root rather than the parent,
    // while a non-null parent still supplies matching layout parameters. Attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.login_activity, parent, false);
    // If attachToParent is true, parent must be non-null; with a null parent, addView throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the attach, so if an id is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * Before every lookup the id is written to id, so on the first miss id names the view that was
   * not found.
   */
  @NonNull
  public static LoginActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed check breaks out of this labelled block to the error path that follows it. The
    // return inside the block runs only when all thirty lookups succeed.
    missingId: {
      id = R.id.btn_login;
      // findChildViewById is generic, so the declared MaterialButton type is the cast target. If
      // the view with this id has another class, the assignment throws ClassCastException and
      // never reaches the null check.
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      // R.id names are used exactly as spelled in the layout: btnRegister here sits beside
      // snake_case ids such as btn_login. The field name is camelCase in both cases.
      id = R.id.btnRegister;
      TextView btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btn_reset_password;
      TextView btnResetPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPassword == null) {
        break missingId;
      }

      id = R.id.et_code;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.et_image_code;
      TextInputEditText etImageCode = ViewBindings.findChildViewById(rootView, id);
      if (etImageCode == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_password_layout;
      TextInputLayout etPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (etPasswordLayout == null) {
        break missingId;
      }

      id = R.id.et_team_tel;
      TextInputEditText etTeamTel = ViewBindings.findChildViewById(rootView, id);
      if (etTeamTel == null) {
        break missingId;
      }

      id = R.id.et_tel;
      TextInputEditText etTel = ViewBindings.findChildViewById(rootView, id);
      if (etTel == null) {
        break missingId;
      }

      id = R.id.et_tel_layout;
      TextInputLayout etTelLayout = ViewBindings.findChildViewById(rootView, id);
      if (etTelLayout == null) {
        break missingId;
      }

      id = R.id.iv_agreement;
      ImageView ivAgreement = ViewBindings.findChildViewById(rootView, id);
      if (ivAgreement == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.iv_verify_image;
      ImageView ivVerifyImage = ViewBindings.findChildViewById(rootView, id);
      if (ivVerifyImage == null) {
        break missingId;
      }

      id = R.id.ll_agreement;
      LinearLayoutCompat llAgreement = ViewBindings.findChildViewById(rootView, id);
      if (llAgreement == null) {
        break missingId;
      }

      id = R.id.ll_code_login;
      LinearLayoutCompat llCodeLogin = ViewBindings.findChildViewById(rootView, id);
      if (llCodeLogin == null) {
        break missingId;
      }

      id = R.id.ll_login_type;
      LinearLayoutCompat llLoginType = ViewBindings.findChildViewById(rootView, id);
      if (llLoginType == null) {
        break missingId;
      }

      id = R.id.ll_pwd_login;
      LinearLayoutCompat llPwdLogin = ViewBindings.findChildViewById(rootView, id);
      if (llPwdLogin == null) {
        break missingId;
      }

      id = R.id.ll_top;
      LinearLayout llTop = ViewBindings.findChildViewById(rootView, id);
      if (llTop == null) {
        break missingId;
      }

      id = R.id.rl_code;
      RelativeLayout rlCode = ViewBindings.findChildViewById(rootView, id);
      if (rlCode == null) {
        break missingId;
      }

      id = R.id.rl_image_code;
      RelativeLayout rlImageCode = ViewBindings.findChildViewById(rootView, id);
      if (rlImageCode == null) {
        break missingId;
      }

      id = R.id.rl_team_tel;
      TextInputLayout rlTeamTel = ViewBindings.findChildViewById(rootView, id);
      if (rlTeamTel == null) {
        break missingId;
      }

      // topView is declared as plain View, so a view of any class with this id passes; only a null
      // result fails.
      id = R.id.top_view;
      View topView = ViewBindings.findChildViewById(rootView, id);
      if (topView == null) {
        break missingId;
      }

      id = R.id.tv_agreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tv_code_login;
      TextView tvCodeLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeLogin == null) {
        break missingId;
      }

      id = R.id.tv_pwd_login;
      TextView tvPwdLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvPwdLogin == null) {
        break missingId;
      }

      id = R.id.tvReadAgreement;
      TextView tvReadAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvReadAgreement == null) {
        break missingId;
      }

      id = R.id.tvRegisterTip;
      TextView tvRegisterTip = ViewBindings.findChildViewById(rootView, id);
      if (tvRegisterTip == null) {
        break missingId;
      }

      id = R.id.tv_send_code;
      TextView tvSendCode = ViewBindings.findChildViewById(rootView, id);
      if (tvSendCode == null) {
        break missingId;
      }

      id = R.id.view_code_login;
      View viewCodeLogin = ViewBindings.findChildViewById(rootView, id);
      if (viewCodeLogin == null) {
        break missingId;
      }

      id = R.id.view_pwd_login;
      View viewPwdLogin = ViewBindings.findChildViewById(rootView, id);
      if (viewPwdLogin == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout; any other root class throws
      // ClassCastException here, after all children were found.
      return new LoginActivityBinding((RelativeLayout) rootView, btnLogin, btnRegister,
          btnResetPassword, etCode, etImageCode, etPassword, etPasswordLayout, etTeamTel, etTel,
          etTelLayout, ivAgreement, ivLogo, ivVerifyImage, llAgreement, llCodeLogin, llLoginType,
          llPwdLogin, llTop, rlCode, rlImageCode, rlTeamTel, topView, tvAgreement, tvCodeLogin,
          tvPwdLogin, tvReadAgreement, tvRegisterTip, tvSendCode, viewCodeLogin, viewPwdLogin);
    }
    // This is reached only by a break, with id holding the id that failed. getResourceName turns
    // it into the package:type/entry form, so a missing et_tel gives a name ending in id/et_tel.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never gets a binding with unset fields, so
    // the @NonNull return holds on every path that returns.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
