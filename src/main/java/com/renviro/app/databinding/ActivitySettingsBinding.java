/*
 * Ties the settings screen layout to typed view fields, so callers do not have to look views up by
 * ID. One of the inflate methods builds the tree from R.layout.activity_settings, optionally adds
 * it to a parent, and always finishes in bind. bind can also be called on a tree built elsewhere.
 * bind looks up seventeen child views by ID in a fixed order. It then either returns a binding
 * holding all of them plus the root, or throws NullPointerException naming the first ID it could
 * not find. No field changes after construction.
 */
package com.renviro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.renviro.app.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The root bind received, after the cast to LinearLayout. getRoot returns this same object on
   * every call.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once by the constructor to a view that bind found, so none is null on
   * a returned instance. Field names follow the layout IDs in camel case, for example
   * button_clear_cache becomes buttonClearCache.
   */
  @NonNull
  public final MaterialButton buttonClearCache;

  @NonNull
  public final MaterialButton buttonClearCookies;

  @NonNull
  public final MaterialButton buttonClearHistory;

  @NonNull
  public final MaterialButton buttonSettingsSave;

  @NonNull
  public final MaterialButton buttonViewEchLog;

  @NonNull
  public final TextInputEditText editAdblockWhitelist;

  @NonNull
  public final TextInputEditText editDohUrl;

  @NonNull
  public final LinearLayout sectionDeveloper;

  @NonNull
  public final Spinner spinnerDarkMode;

  @NonNull
  public final Spinner spinnerSearchEngine;

  @NonNull
  public final SwitchMaterial switchAdblock;

  @NonNull
  public final SwitchMaterial switchDesktopUa;

  @NonNull
  public final SwitchMaterial switchJavascript;

  @NonNull
  public final SwitchMaterial switchUpdateViaEch;

  @NonNull
  public final SwitchMaterial switchWebviewRemoteDebug;

  @NonNull
  public final TextView textAppVersion;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, after every lookup succeeded. The constructor only
   * stores the references and checks none of them.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonClearCache, @NonNull MaterialButton buttonClearCookies,
      @NonNull MaterialButton buttonClearHistory, @NonNull MaterialButton buttonSettingsSave,
      @NonNull MaterialButton buttonViewEchLog, @NonNull TextInputEditText editAdblockWhitelist,
      @NonNull TextInputEditText editDohUrl, @NonNull LinearLayout sectionDeveloper,
      @NonNull Spinner spinnerDarkMode, @NonNull Spinner spinnerSearchEngine,
      @NonNull SwitchMaterial switchAdblock, @NonNull SwitchMaterial switchDesktopUa,
      @NonNull SwitchMaterial switchJavascript, @NonNull SwitchMaterial switchUpdateViaEch,
      @NonNull SwitchMaterial switchWebviewRemoteDebug, @NonNull TextView textAppVersion,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonClearCache = buttonClearCache;
    this.buttonClearCookies = buttonClearCookies;
    this.buttonClearHistory = buttonClearHistory;
    this.buttonSettingsSave = buttonSettingsSave;
    this.buttonViewEchLog = buttonViewEchLog;
    this.editAdblockWhitelist = editAdblockWhitelist;
    this.editDohUrl = editDohUrl;
    this.sectionDeveloper = sectionDeveloper;
    this.spinnerDarkMode = spinnerDarkMode;
    this.spinnerSearchEngine = spinnerSearchEngine;
    this.switchAdblock = switchAdblock;
    this.switchDesktopUa = switchDesktopUa;
    this.switchJavascript = switchJavascript;
    this.switchUpdateViaEch = switchUpdateViaEch;
    this.switchWebviewRemoteDebug = switchWebviewRemoteDebug;
    this.textAppVersion = textAppVersion;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater has nothing to build layout params from, so the root's
   * layout_width and layout_height attributes are not applied.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With true and a null parent,
   * parent.addView throws NullPointerException.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets attachToRoot false, so parent only supplies layout params here.
    // Attaching by hand below keeps root pointing at the inflated layout rather than at parent,
    // which is what LayoutInflater would return if it attached the view itself.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws even though the tree has already been
    // added to parent.
    return bind(root);
  }

  /**
   * Accepts any tree that holds all seventeen IDs, but the root itself must be a LinearLayout, or
   * the cast at the end throws ClassCastException.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block lets each failed lookup jump past the return to the throw below, with id
    // still holding the ID that failed.
    missingId: {
      // Lookup order decides which ID is reported when several are missing. If both edit_doh_url
      // and toolbar were absent, the block stops at edit_doh_url and names it.
      id = R.id.button_clear_cache;
      // The found view is cast to the variable's type. A view with the right ID but a different
      // class therefore throws ClassCastException here instead of reaching the null check.
      MaterialButton buttonClearCache = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearCache == null) {
        break missingId;
      }

      id = R.id.button_clear_cookies;
      MaterialButton buttonClearCookies = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearCookies == null) {
        break missingId;
      }

      id = R.id.button_clear_history;
      MaterialButton buttonClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearHistory == null) {
        break missingId;
      }

      id = R.id.button_settings_save;
      MaterialButton buttonSettingsSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettingsSave == null) {
        break missingId;
      }

      id = R.id.button_view_ech_log;
      MaterialButton buttonViewEchLog = ViewBindings.findChildViewById(rootView, id);
      if (buttonViewEchLog == null) {
        break missingId;
      }

      id = R.id.edit_adblock_whitelist;
      TextInputEditText editAdblockWhitelist = ViewBindings.findChildViewById(rootView, id);
      if (editAdblockWhitelist == null) {
        break missingId;
      }

      id = R.id.edit_doh_url;
      TextInputEditText editDohUrl = ViewBindings.findChildViewById(rootView, id);
      if (editDohUrl == null) {
        break missingId;
      }

      id = R.id.section_developer;
      LinearLayout sectionDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (sectionDeveloper == null) {
        break missingId;
      }

      id = R.id.spinner_dark_mode;
      Spinner spinnerDarkMode = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDarkMode == null) {
        break missingId;
      }

      id = R.id.spinner_search_engine;
      Spinner spinnerSearchEngine = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSearchEngine == null) {
        break missingId;
      }

      id = R.id.switch_adblock;
      SwitchMaterial switchAdblock = ViewBindings.findChildViewById(rootView, id);
      if (switchAdblock == null) {
        break missingId;
      }

      id = R.id.switch_desktop_ua;
      SwitchMaterial switchDesktopUa = ViewBindings.findChildViewById(rootView, id);
      if (switchDesktopUa == null) {
        break missingId;
      }

      id = R.id.switch_javascript;
      SwitchMaterial switchJavascript = ViewBindings.findChildViewById(rootView, id);
      if (switchJavascript == null) {
        break missingId;
      }

      id = R.id.switch_update_via_ech;
      SwitchMaterial switchUpdateViaEch = ViewBindings.findChildViewById(rootView, id);
      if (switchUpdateViaEch == null) {
        break missingId;
      }

      id = R.id.switch_webview_remote_debug;
      SwitchMaterial switchWebviewRemoteDebug = ViewBindings.findChildViewById(rootView, id);
      if (switchWebviewRemoteDebug == null) {
        break missingId;
      }

      id = R.id.text_app_version;
      TextView textAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAppVersion == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded. The arguments must stay in the
      // constructor's parameter order when views are added or removed.
      return new ActivitySettingsBinding((LinearLayout) rootView, buttonClearCache,
          buttonClearCookies, buttonClearHistory, buttonSettingsSave, buttonViewEchLog,
          editAdblockWhitelist, editDohUrl, sectionDeveloper, spinnerDarkMode, spinnerSearchEngine,
          switchAdblock, switchDesktopUa, switchJavascript, switchUpdateViaEch,
          switchWebviewRemoteDebug, textAppVersion, toolbar);
    }
    // Turns the numeric ID into its "package:type/entry" name, for example
    // "com.renviro.app:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than null returned, so no caller gets a partly
    // filled binding. For a missing toolbar the message is "Missing required view with ID:
    // com.renviro.app:id/toolbar".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
