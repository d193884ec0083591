/*
 * Binds the notice_content_activity layout to typed fields: an image view, a content container, a
 * header and three text views. inflate creates the views from the layout, then bind looks each one
 * up by id in a fixed order. The header is wrapped in its own HeadBarLayoutBinding. All six must
 * be present for a holder to be built; the first one found absent ends the search with an
 * exception naming it.
 */
package com.evsatro.runfast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evsatro.runfast.R;
import com.evsatro.runfast.views.NoticeImgsView;

public final class NoticeContentActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NoticeImgsView ivPics;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final HeadBarLayoutBinding rlHead;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvNotificationTitle;

  @NonNull
  public final TextView tvTime;

  private NoticeContentActivityBinding(@NonNull LinearLayout rootView,
      @NonNull NoticeImgsView ivPics, @NonNull LinearLayout llContent,
      @NonNull HeadBarLayoutBinding rlHead, @NonNull TextView tvContent,
      @NonNull TextView tvNotificationTitle, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.ivPics = ivPics;
    this.llContent = llContent;
    this.rlHead = rlHead;
    this.tvContent = tvContent;
    this.tvNotificationTitle = tvNotificationTitle;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NoticeContentActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from any container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoticeContentActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself, even when given a parent; the parent only
    // supplies layout params. The addView below does the attaching, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.notice_content_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoticeContentActivityBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it.
    int id;
    missingId: {
      // Each step stores the id before the lookup, so a break leaves id pointing at the view that
      // failed.
      id = R.id.ivPics;
      NoticeImgsView ivPics = ViewBindings.findChildViewById(rootView, id);
      if (ivPics == null) {
        break missingId;
      }

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.rl_head;
      View rlHead = ViewBindings.findChildViewById(rootView, id);
      if (rlHead == null) {
        break missingId;
      }
      // The header is an included layout, so its own children are bound here through
      // HeadBarLayoutBinding rather than kept as a plain View.
      HeadBarLayoutBinding binding_rlHead = HeadBarLayoutBinding.bind(rlHead);

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_notification_title;
      TextView tvNotificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationTitle == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed. The cast requires the layout's root to be a
      // LinearLayout, otherwise ClassCastException is thrown.
      return new NoticeContentActivityBinding((LinearLayout) rootView, ivPics, llContent,
          binding_rlHead, tvContent, tvNotificationTitle, tvTime);
    }
    // getResourceName gives the id's package:type/name text, so the exception says which view is
    // missing rather than giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
