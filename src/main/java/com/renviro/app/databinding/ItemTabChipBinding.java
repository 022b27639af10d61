/*
 * Binds the tab chip layout R.layout.item_tab_chip to a close ImageButton and a title TextView.
 * inflate builds the chip, optionally adds it to a parent, and hands it to bind. bind looks up
 * both views by ID under a LinearLayout root and returns a binding holding them, or throws
 * NullPointerException naming the first ID not found.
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

public final class ItemTabChipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton tabClose;

  @NonNull
  public final TextView tabTitle;

  /**
   * Private: reached only through bind once both views exist.
   */
  private ItemTabChipBinding(@NonNull LinearLayout rootView, @NonNull ImageButton tabClose,
      @NonNull TextView tabTitle) {
    this.rootView = rootView;
    this.tabClose = tabClose;
    this.tabTitle = tabTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only with attachToParent false. Otherwise parent.addView throws
   * NullPointerException.
   */
  @NonNull
  public static ItemTabChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so the attach below is the only place the chip joins parent.
    View root = inflater.inflate(R.layout.item_tab_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTabChipBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // tab_close is checked first, so if both views are missing the error names tab_close.
      id = R.id.tab_close;
      ImageButton tabClose = ViewBindings.findChildViewById(rootView, id);
      if (tabClose == null) {
        break missingId;
      }

      id = R.id.tab_title;
      TextView tabTitle = ViewBindings.findChildViewById(rootView, id);
      if (tabTitle == null) {
        break missingId;
      }

      // Both views were found. The root is cast to LinearLayout, which throws ClassCastException
      // if the layout's root is some other type.
      return new ItemTabChipBinding((LinearLayout) rootView, tabClose, tabTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing title the message reads "Missing required view with ID:
    // com.renviro.app:id/tab_title".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
