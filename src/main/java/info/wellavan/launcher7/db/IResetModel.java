package info.wellavan.launcher7.db;

import info.wellavan.launcher7.apppicker.Model;

/**
 * gives the app model and reloads it
 */
public interface IResetModel {
  Model getModel();
  /**
   * Reloads the app model that getModel returns.
   */
  void resetModel();
}
