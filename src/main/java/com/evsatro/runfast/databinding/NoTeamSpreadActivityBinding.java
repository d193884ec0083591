/*
 * Binds the no_team_spread_activity layout to typed fields. inflate builds the views from the
 * layout and hands the root to bind, which finds the header and two text views by id and stores
 * them in a holder whose fields are final. The header is wrapped in its own HeadBarLayoutBinding.
 * If any view is absent, bind throws instead of returning a partly filled holder.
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

public final class NoTeamSpreadActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HeadBarLayoutBinding rlHead;

  @NonNull
  public final TextView tvSpreadName;

  @NonNull
  public final TextView tvSpreadTel;

  private NoTeamSpreadActivityBinding(@NonNull LinearLayout rootView,
      @NonNull HeadBarLayoutBinding rlHead, @NonNull TextView tvSpreadName,
      @NonNull TextView tvSpreadTel) {
    this.rootView = rootView;
    this.rlHead = rlHead;
    this.tvSpreadName = tvSpreadName;
    this.tvSpreadTel = tvSpreadTel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // This is the same view bind received, already cast to LinearLayout there.
    return rootView;
  }

  @NonNull
  public static NoTeamSpreadActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoTeamSpreadActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets a non-null parent supply layout params. Attaching is done only by
    // the addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.no_team_spread_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoTeamSpreadActivityBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id and report it.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the id of the view that was
      // not found.
      id = R.id.rl_head;
      View rlHead = ViewBindings.findChildViewById(rootView, id);
      if (rlHead == null) {
        break missingId;
      }
      HeadBarLayoutBinding binding_rlHead = HeadBarLayoutBinding.bind(rlHead);

      id = R.id.tv_spread_name;
      TextView tvSpreadName = ViewBindings.findChildViewById(rootView, id);
      if (tvSpreadName == null) {
        break missingId;
      }

      id = R.id.tv_spread_tel;
      TextView tvSpreadTel = ViewBindings.findChildViewById(rootView, id);
      if (tvSpreadTel == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other view type throws
      // ClassCastException here.
      return new NoTeamSpreadActivityBinding((LinearLayout) rootView, binding_rlHead, tvSpreadName,
          tvSpreadTel);
    }
    // getResourceName turns the numeric id into its package:type/name text, so the message names
    // the view that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
