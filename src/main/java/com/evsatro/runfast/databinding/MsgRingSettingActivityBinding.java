/*
 * Binds the msg_ring_setting_activity layout. inflate builds the tree, and bind looks up thirteen
 * required children in a fixed order, then passes them with the root cast to LinearLayoutCompat to
 * the private constructor. rlHead is a nested HeadBarLayoutBinding made from the view under
 * R.id.rl_head. The other twelve fields are views, among them four Switch and two ConstraintLayout
 * fields. The first absent id stops bind with a NullPointerException naming that id, so a returned
 * binding has every field set.
 */
package com.evsatro.runfast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evsatro.runfast.R;

public final class MsgRingSettingActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ConstraintLayout clPushAliasSetting;

  @NonNull
  public final ConstraintLayout clPushSetting;

  @NonNull
  public final ImageView ivPushAliasArrow;

  @NonNull
  public final ImageView ivPushArrow;

  /**
   * This field is a binding, not a view; bind creates it with HeadBarLayoutBinding.bind, and the
   * views of that subtree are reached through it.
   */
  @NonNull
  public final HeadBarLayoutBinding rlHead;

  /**
   * Declared as android.widget.Switch, so the view with id switch_m1 must be that class or a
   * subclass, or the assignment in bind throws ClassCastException. The same holds for the other
   * three switches.
   */
  @NonNull
  public final Switch switchM1;

  @NonNull
  public final Switch switchM2;

  @NonNull
  public final Switch switchM3;

  @NonNull
  public final Switch switchM4;

  @NonNull
  public final TextView tvPushAliasStatus;

  @NonNull
  public final TextView tvPushAliasTitle;

  @NonNull
  public final TextView tvPushStatus;

  @NonNull
  public final TextView tvPushTitle;

  /**
   * The constructor is private, so each instance comes from bind with every argument already
   * checked for null.
   */
  private MsgRingSettingActivityBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull ConstraintLayout clPushAliasSetting, @NonNull ConstraintLayout clPushSetting,
      @NonNull ImageView ivPushAliasArrow, @NonNull ImageView ivPushArrow,
      @NonNull HeadBarLayoutBinding rlHead, @NonNull Switch switchM1, @NonNull Switch switchM2,
      @NonNull Switch switchM3, @NonNull Switch switchM4, @NonNull TextView tvPushAliasStatus,
      @NonNull TextView tvPushAliasTitle, @NonNull TextView tvPushStatus,
      @NonNull TextView tvPushTitle) {
    this.rootView = rootView;
    this.clPushAliasSetting = clPushAliasSetting;
    this.clPushSetting = clPushSetting;
    this.ivPushAliasArrow = ivPushAliasArrow;
    this.ivPushArrow = ivPushArrow;
    this.rlHead = rlHead;
    this.switchM1 = switchM1;
    this.switchM2 = switchM2;
    this.switchM3 = switchM3;
    this.switchM4 = switchM4;
    this.tvPushAliasStatus = tvPushAliasStatus;
    this.tvPushAliasTitle = tvPushAliasTitle;
    this.tvPushStatus = tvPushStatus;
    this.tvPushTitle = tvPushTitle;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static MsgRingSettingActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MsgRingSettingActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters. If attachToParent is true and parent is
    // null, addView below throws NullPointerException.
    View root = inflater.inflate(R.layout.msg_ring_setting_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MsgRingSettingActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup first stores its id, so whichever check breaks out leaves id pointing at the
    // missing view for the message after this block.
    missingId: {
      id = R.id.cl_push_alias_setting;
      ConstraintLayout clPushAliasSetting = ViewBindings.findChildViewById(rootView, id);
      if (clPushAliasSetting == null) {
        break missingId;
      }

      id = R.id.cl_push_setting;
      ConstraintLayout clPushSetting = ViewBindings.findChildViewById(rootView, id);
      if (clPushSetting == null) {
        break missingId;
      }

      id = R.id.iv_push_alias_arrow;
      ImageView ivPushAliasArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivPushAliasArrow == null) {
        break missingId;
      }

      id = R.id.iv_push_arrow;
      ImageView ivPushArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivPushArrow == null) {
        break missingId;
      }

      id = R.id.rl_head;
      // The view is fetched as plain View and null-checked before the nested bind, so an absent
      // rl_head is reported under its own id.
      View rlHead = ViewBindings.findChildViewById(rootView, id);
      if (rlHead == null) {
        break missingId;
      }
      // This runs before the switch lookups, so it is called even if a switch is then missing and
      // bind throws.
      HeadBarLayoutBinding binding_rlHead = HeadBarLayoutBinding.bind(rlHead);

      id = R.id.switch_m1;
      Switch switchM1 = ViewBindings.findChildViewById(rootView, id);
      if (switchM1 == null) {
        break missingId;
      }

      id = R.id.switch_m2;
      Switch switchM2 = ViewBindings.findChildViewById(rootView, id);
      if (switchM2 == null) {
        break missingId;
      }

      id = R.id.switch_m3;
      Switch switchM3 = ViewBindings.findChildViewById(rootView, id);
      if (switchM3 == null) {
        break missingId;
      }

      id = R.id.switch_m4;
      Switch switchM4 = ViewBindings.findChildViewById(rootView, id);
      if (switchM4 == null) {
        break missingId;
      }

      id = R.id.tv_push_alias_status;
      TextView tvPushAliasStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPushAliasStatus == null) {
        break missingId;
      }

      id = R.id.tv_push_alias_title;
      TextView tvPushAliasTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPushAliasTitle == null) {
        break missingId;
      }

      id = R.id.tv_push_status;
      TextView tvPushStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPushStatus == null) {
        break missingId;
      }

      id = R.id.tv_push_title;
      TextView tvPushTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPushTitle == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayoutCompat; any other root class throws ClassCastException
      // after all thirteen lookups have succeeded.
      return new MsgRingSettingActivityBinding((LinearLayoutCompat) rootView, clPushAliasSetting,
          clPushSetting, ivPushAliasArrow, ivPushArrow, binding_rlHead, switchM1, switchM2,
          switchM3, switchM4, tvPushAliasStatus, tvPushAliasTitle, tvPushStatus, tvPushTitle);
    }
    // getResourceName converts the numeric id left by the failing lookup into a readable name for
    // the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
