/*
 * Binds the setting group layout, whose root LinearLayout is itself the settings option card and
 * contains a ConstraintLayout container. inflate builds the views from the layout resource and
 * hands the root to bind, which reuses the root as the card and looks up only the container by id.
 */
package com.garbezo.openitemcore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbezo.openitemcore.R;

public final class SettingGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardSettingsOption;

  @NonNull
  public final ConstraintLayout vehicleContainer;

  private SettingGroupBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout cardSettingsOption, @NonNull ConstraintLayout vehicleContainer) {
    this.rootView = rootView;
    this.cardSettingsOption = cardSettingsOption;
    this.vehicleContainer = vehicleContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached; the parent only shapes layout params unless the flag adds the root
    // below.
    View root = inflater.inflate(R.layout.setting_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingGroupBinding bind(@NonNull View rootView) {
    // The root view itself is the settings option card.
    LinearLayout cardSettingsOption = (LinearLayout) rootView;

    // The card needs no lookup, so the container is the only view that can be reported missing.
    int id;
    missingId: {
      id = R.id.vehicle_container;
      ConstraintLayout vehicleContainer = ViewBindings.findChildViewById(rootView, id);
      if (vehicleContainer == null) {
        break missingId;
      }

      // rootView and cardSettingsOption end up as the same view object, each cast to LinearLayout.
      return new SettingGroupBinding((LinearLayout) rootView, cardSettingsOption, vehicleContainer);
    }
    // The thrown message carries the container's full resource name from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
