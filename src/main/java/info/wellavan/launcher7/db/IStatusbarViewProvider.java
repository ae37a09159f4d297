package info.wellavan.launcher7.db;

import android.view.View;

/**
 * gives the launcher's own status bar view
 */
public interface IStatusbarViewProvider {
  /**
   * Returns a View, so callers can show, hide or measure it directly.
   */
  View getStatusbarView();
}
