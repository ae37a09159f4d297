package info.wellavan.launcher7.db;

/**
 * a letter of the app list jump grid and how many apps start with it
 */
public class IndexListItem {

  /**
   * Kept as a String, not a char.
   */
  private String indexChar;
  /**
   * Count of apps filed under indexChar.
   */
  private int indexCount;

  public String getIndexChar() {
    return indexChar;
  }

  public void setIndexChar(String indexChar) {
    this.indexChar = indexChar;
  }

  public int getIndexCount() {
    return indexCount;
  }

  public void setIndexCount(int indexCount) {
    this.indexCount = indexCount;
  }
}
