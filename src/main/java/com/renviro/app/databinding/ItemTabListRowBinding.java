/*
 * Binds one tab list row, R.layout.item_tab_list_row, to a close ImageButton, a favicon ImageView
 * and a title TextView. inflate builds the row, optionally adds it to a parent, and calls bind.
 * bind resolves the three views in a fixed order and returns a binding with all of them plus the
 * LinearLayout root. If any view is absent, it throws NullPointerException naming the first absent
 * ID.
 */
package com.renviro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renviro.app.R;

public final class ItemTabListRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton tabRowClose;

  @NonNull
  public final ImageView tabRowFavicon;

  @NonNull
  public final TextView tabRowTitle;

  /**
   * Private, so every instance comes from bind and holds three non-null views.
   */
  private ItemTabListRowBinding(@NonNull LinearLayout rootView, @NonNull ImageButton tabRowClose,
      @NonNull ImageView tabRowFavicon, @NonNull TextView tabRowTitle) {
    this.rootView = rootView;
    this.tabRowClose = tabRowClose;
    this.tabRowFavicon = tabRowFavicon;
    this.tabRowTitle = tabRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null. A null parent with false is allowed and
   * only loses layout params.
   */
  @NonNull
  public static ItemTabListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps root as the row itself. Attaching, when asked, is done separately
    // on the next lines.
    View root = inflater.inflate(R.layout.item_tab_list_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTabListRowBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Order is close, favicon, title. With favicon and title both missing, the error names
      // tab_row_favicon.
      id = R.id.tab_row_close;
      ImageButton tabRowClose = ViewBindings.findChildViewById(rootView, id);
      if (tabRowClose == null) {
        break missingId;
      }

      id = R.id.tab_row_favicon;
      ImageView tabRowFavicon = ViewBindings.findChildViewById(rootView, id);
      if (tabRowFavicon == null) {
        break missingId;
      }

      id = R.id.tab_row_title;
      TextView tabRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tabRowTitle == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException.
      return new ItemTabListRowBinding((LinearLayout) rootView, tabRowClose, tabRowFavicon,
          tabRowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing favicon the message is "Missing required view with ID:
    // com.renviro.app:id/tab_row_favicon".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
