/*
 * Mutable holder of the launcher's settings as public fields, with no behaviour of its own;
 * callers read and write the fields directly.
 */
package info.wellavan.launcher7.db;

public class Settings1 {
  /**
   * background and theme share their names with settings1 columns, which convertSettings fills
   * with a colour string and an int colour.
   */
  public String background;
  public int theme;
  public String showNotifys;
  public String animation;
  public int animationSpeed;
  public boolean staticBackground;
  public boolean lockLayout;
  public boolean useSmallerTiles;
  public boolean noAppDrawerTiles;
  public boolean disableIcons;
  public boolean closeFolders;
  public boolean disableJumpchars;
  public boolean statusBarHidden;
  public boolean tutorialExecuted;
  public boolean wp7Statusbar;
  public boolean wp7ShowCharge;
  public boolean wp7Marginal;
  public int drawerType;
  public boolean animateScroll;
  public boolean animateHomeKey;
  public boolean overscroll;
  public boolean rotation;
  public boolean useSystemFont;
  public boolean appdrawerStatusbar;
  public boolean transparentBar;
  public boolean allowOrientation;
  public boolean enablePopupFolder;
  public boolean useSystemWallpaper;
  public boolean hideSearch;
  public int drawerColumnCount;
  public int drawerColumnCountLscape;
  public boolean blackIcons;
  public boolean blackDrawerText; 
}
