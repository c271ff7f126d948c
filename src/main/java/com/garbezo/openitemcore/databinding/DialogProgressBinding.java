/*
 * Binds the progress dialog layout, a LinearLayout root with a title text, a description text and
 * a circular progress indicator. inflate builds the tree from the layout resource and passes its
 * root to bind, which finds each child by id and returns a binding holding all three plus the
 * root. A missing child stops bind with an exception rather than leaving a field null, which keeps
 * the final fields non-null.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.garbezo.openitemcore.R;

public final class DialogProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvProgressDialogDescription;

  @NonNull
  public final TextView tvProgressDialogTitle;

  @NonNull
  public final CircularProgressIndicator vProgressBar;

  private DialogProgressBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvProgressDialogDescription, @NonNull TextView tvProgressDialogTitle,
      @NonNull CircularProgressIndicator vProgressBar) {
    this.rootView = rootView;
    this.tvProgressDialogDescription = tvProgressDialogDescription;
    this.tvProgressDialogTitle = tvProgressDialogTitle;
    this.vProgressBar = vProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent; nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; the flag below decides whether the root is added to the
    // parent.
    View root = inflater.inflate(R.layout.dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run description, title, progress bar; if the title is absent, id still holds the
    // title's id when the break reaches the error.
    missingId: {
      id = R.id.tvProgressDialogDescription;
      TextView tvProgressDialogDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressDialogDescription == null) {
        break missingId;
      }

      id = R.id.tvProgressDialogTitle;
      TextView tvProgressDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressDialogTitle == null) {
        break missingId;
      }

      id = R.id.vProgressBar;
      CircularProgressIndicator vProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (vProgressBar == null) {
        break missingId;
      }

      return new DialogProgressBinding((LinearLayout) rootView, tvProgressDialogDescription,
          tvProgressDialogTitle, vProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
