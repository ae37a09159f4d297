package info.wellavan.launcher7.db;

import java.util.List;

/**
 * gives the installed applications
 */
public interface IApplicationListProvider {
  /**
   * The interface sets no order on the returned items.
   */
  List<AppItem> getAppItems();
}
