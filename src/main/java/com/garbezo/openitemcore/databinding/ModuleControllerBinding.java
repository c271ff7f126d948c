/*
 * Binds the module controller layout, a LinearLayout that holds a FrameLayout container. inflate
 * builds the views from the layout resource and bind finds the container by id. Callers get the
 * root and the container as typed fields, or a NullPointerException if the container is missing.
 */
package com.garbezo.openitemcore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbezo.openitemcore.R;

public final class ModuleControllerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout moduleContainer;

  private ModuleControllerBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout moduleContainer) {
    this.rootView = rootView;
    this.moduleContainer = moduleContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ModuleControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModuleControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.module_controller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModuleControllerBinding bind(@NonNull View rootView) {
    int id;
    // Only one id is checked; when it is absent, the break leads to the error naming that
    // container id.
    missingId: {
      id = R.id.module_container;
      FrameLayout moduleContainer = ViewBindings.findChildViewById(rootView, id);
      if (moduleContainer == null) {
        break missingId;
      }

      return new ModuleControllerBinding((LinearLayout) rootView, moduleContainer);
    }
    // getResourceName resolves the numeric id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
