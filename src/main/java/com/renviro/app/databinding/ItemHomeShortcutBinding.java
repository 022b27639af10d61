/*
 * Binds the shortcut tile layout R.layout.item_home_shortcut to an ImageView and a TextView.
 * inflate builds the tile, optionally adds it to a parent, and calls bind. bind looks both views
 * up under a LinearLayout root and either returns the filled binding or throws
 * NullPointerException naming the first missing ID.
 */
package com.renviro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renviro.app.R;

public final class ItemHomeShortcutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView shortcutIcon;

  @NonNull
  public final TextView shortcutTitle;

  private ItemHomeShortcutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView shortcutIcon, @NonNull TextView shortcutTitle) {
    this.rootView = rootView;
    this.shortcutIcon = shortcutIcon;
    this.shortcutTitle = shortcutTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_width and layout_height attributes are not
   * turned into layout params.
   */
  @NonNull
  public static ItemHomeShortcutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, since parent.addView is called on it directly.
   */
  @NonNull
  public static ItemHomeShortcutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_home_shortcut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeShortcutBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The icon is checked before the title, so if both are missing the error names
      // shortcut_icon.
      id = R.id.shortcut_icon;
      ImageView shortcutIcon = ViewBindings.findChildViewById(rootView, id);
      if (shortcutIcon == null) {
        break missingId;
      }

      id = R.id.shortcut_title;
      TextView shortcutTitle = ViewBindings.findChildViewById(rootView, id);
      if (shortcutTitle == null) {
        break missingId;
      }

      // Cast succeeds only when the layout's root is a LinearLayout; otherwise ClassCastException
      // is thrown here.
      return new ItemHomeShortcutBinding((LinearLayout) rootView, shortcutIcon, shortcutTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID: com.renviro.app:id/shortcut_title".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
