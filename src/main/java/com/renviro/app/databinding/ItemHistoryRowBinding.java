/*
 * Binds one history row layout, R.layout.item_history_row. inflate builds the row and optionally
 * adds it to a parent, then hands it to bind. bind finds an ImageButton and two TextViews under a
 * LinearLayout root and stores them in the public fields. Passing a parent with attachToParent
 * false gives the row layout params from that parent without adding it to that parent.
 */
package com.renviro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renviro.app.R;

public final class ItemHistoryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton historyDelete;

  @NonNull
  public final TextView historyTitle;

  @NonNull
  public final TextView historyUrl;

  /**
   * Private: only bind calls it, and only after all three lookups returned non-null views.
   */
  private ItemHistoryRowBinding(@NonNull LinearLayout rootView, @NonNull ImageButton historyDelete,
      @NonNull TextView historyTitle, @NonNull TextView historyUrl) {
    this.rootView = rootView;
    this.historyDelete = historyDelete;
    this.historyTitle = historyTitle;
    this.historyUrl = historyUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHistoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Attaching, if asked, happens on the next line, so root
    // stays the row itself and not parent.
    View root = inflater.inflate(R.layout.item_history_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root passed in must be a LinearLayout, or the cast before the constructor call throws
   * ClassCastException.
   */
  @NonNull
  public static ItemHistoryRowBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // Lookups run delete, then title, then url. The first null ends the block, so with both title
    // and url missing the error names history_title.
    missingId: {
      id = R.id.history_delete;
      ImageButton historyDelete = ViewBindings.findChildViewById(rootView, id);
      if (historyDelete == null) {
        break missingId;
      }

      id = R.id.history_title;
      TextView historyTitle = ViewBindings.findChildViewById(rootView, id);
      if (historyTitle == null) {
        break missingId;
      }

      id = R.id.history_url;
      TextView historyUrl = ViewBindings.findChildViewById(rootView, id);
      if (historyUrl == null) {
        break missingId;
      }

      return new ItemHistoryRowBinding((LinearLayout) rootView, historyDelete, historyTitle,
          historyUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing title the message is "Missing required view with ID:
    // com.renviro.app:id/history_title".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
