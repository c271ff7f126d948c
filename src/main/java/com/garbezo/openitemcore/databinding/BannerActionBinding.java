/*
 * Gives typed access to the action banner layout, a root LinearLayout holding an action button and
 * two text views. inflate creates the views from the layout resource and hands the root to bind.
 * bind looks up the three children by id in a fixed order and returns the binding only when all
 * are found.
 */
package com.garbezo.openitemcore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbezo.openitemcore.R;

public final class BannerActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAction;

  @NonNull
  public final TextView tvBanner;

  @NonNull
  public final TextView tvDetails;

  private BannerActionBinding(@NonNull LinearLayout rootView, @NonNull Button btnAction,
      @NonNull TextView tvBanner, @NonNull TextView tvDetails) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.tvBanner = tvBanner;
    this.tvDetails = tvDetails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; attaching happens just below when
    // attachToParent is set.
    View root = inflater.inflate(R.layout.banner_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerActionBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run button, banner text, details text; id always holds the latest lookup, so on a
    // break it identifies the first absent view, e.g. a layout without tvDetails reports that
    // name.
    missingId: {
      id = R.id.btnAction;
      Button btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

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

      // The cast expects the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new BannerActionBinding((LinearLayout) rootView, btnAction, tvBanner, tvDetails);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
