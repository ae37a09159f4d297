package android.app.wallpaper;

import android.util.SparseArray;

/**
 * Stand-in for the host: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the
 * API 35 android-all jar lacks, so WallpaperManager could not load on Robolectric without it.
 */
public final class WallpaperDescription {
    /**
     * Returns null: no crop hints.
     */
    public SparseArray<?> getCropHints() {
        return null;
    }
}
