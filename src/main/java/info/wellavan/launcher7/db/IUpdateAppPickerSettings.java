package info.wellavan.launcher7.db;

import info.wellavan.launcher7.apppicker.AllAppsView;

/**
 * hands new settings to the app list
 */
public interface IUpdateAppPickerSettings {
  /**
   * Pushes a Settings1 to the app list.
   */
  void updateAppPickerSettings(Settings1 settings);
  /**
   * Gives direct access to the app list view.
   */
  AllAppsView getAppPickerView();
}
