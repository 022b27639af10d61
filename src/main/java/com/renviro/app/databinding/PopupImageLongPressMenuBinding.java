/*
 * Binds the image long-press popup layout, R.layout.popup_image_long_press_menu, to three TextView
 * entries: save, share and view. inflate builds the popup, optionally adds it to a parent, and
 * passes it to bind. bind finds each entry by ID under a LinearLayout root and returns a binding
 * that holds them. If any entry is missing, bind throws NullPointerException naming the first
 * absent ID.
 */
package com.renviro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renviro.app.R;

public final class PopupImageLongPressMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView imageMenuSave;

  @NonNull
  public final TextView imageMenuShare;

  @NonNull
  public final TextView imageMenuView;

  /**
   * Private: bind is the only caller, after all three entries were found.
   */
  private PopupImageLongPressMenuBinding(@NonNull LinearLayout rootView,
      @NonNull TextView imageMenuSave, @NonNull TextView imageMenuShare,
      @NonNull TextView imageMenuView) {
    this.rootView = rootView;
    this.imageMenuSave = imageMenuSave;
    this.imageMenuShare = imageMenuShare;
    this.imageMenuView = imageMenuView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupImageLongPressMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true and a null parent, parent.addView throws NullPointerException. With
   * false, parent only supplies layout params.
   */
  @NonNull
  public static PopupImageLongPressMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. This keeps root as the popup's own LinearLayout for bind and
    // getRoot.
    View root = inflater.inflate(R.layout.popup_image_long_press_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupImageLongPressMenuBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Entries are checked save, share, view. If share and view are both missing, the error names
      // image_menu_share.
      id = R.id.image_menu_save;
      TextView imageMenuSave = ViewBindings.findChildViewById(rootView, id);
      if (imageMenuSave == null) {
        break missingId;
      }

      id = R.id.image_menu_share;
      TextView imageMenuShare = ViewBindings.findChildViewById(rootView, id);
      if (imageMenuShare == null) {
        break missingId;
      }

      id = R.id.image_menu_view;
      TextView imageMenuView = ViewBindings.findChildViewById(rootView, id);
      if (imageMenuView == null) {
        break missingId;
      }

      // Cast requires the popup layout's root to be a LinearLayout; any other type throws
      // ClassCastException here.
      return new PopupImageLongPressMenuBinding((LinearLayout) rootView, imageMenuSave,
          imageMenuShare, imageMenuView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Example message for a missing view entry: "Missing required view with ID:
    // com.renviro.app:id/image_menu_view".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
