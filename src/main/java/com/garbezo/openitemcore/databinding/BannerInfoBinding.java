/*
 * Gives typed access to the info banner layout, a LinearLayout with a banner text and a details
 * text. Both inflate overloads route through bind, which resolves the two text views by id and
 * throws a NullPointerException naming the first one not found.
 */
package com.garbezo.openitemcore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbezo.openitemcore.R;

public final class BannerInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBanner;

  @NonNull
  public final TextView tvDetails;

  private BannerInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView tvBanner,
      @NonNull TextView tvDetails) {
    this.rootView = rootView;
    this.tvBanner = tvBanner;
    this.tvDetails = tvDetails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so adding the returned root to a view hierarchy is left to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.banner_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerInfoBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order; a break skips the constructor and falls through to the error, with id
    // still set to the view that was missing.
    missingId: {
      id = R.id.tvBanner;
      TextView tvBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvBanner == null) {
        break missingId;
      }

      id = R.id.tvDetails;
      TextView tvDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvDetails == null) {
        break missingId;
      }

      return new BannerInfoBinding((LinearLayout) rootView, tvBanner, tvDetails);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
