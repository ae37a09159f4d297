package info.wellavan.launcher7.db;

/**
 * shows or hides the ad banner
 */
public interface IAdProvider {
  void displayAdView(boolean show);
}
