package info.wellavan.launcher7.db;

/**
 * opens the app search
 */
public interface IAppSearchProvider {
  /**
   * Takes no arguments and returns nothing; the implementer decides what opens.
   */
  void onAppSearchClicked();
}
