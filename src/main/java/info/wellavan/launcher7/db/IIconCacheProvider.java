package info.wellavan.launcher7.db;

/**
 * gives the application icon cache
 */
public interface IIconCacheProvider {
  /**
   * Lets code that holds only this interface reach the IconCache.
   */
  IconCache getIconCache();
}
