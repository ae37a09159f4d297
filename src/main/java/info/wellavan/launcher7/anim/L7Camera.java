package info.wellavan.launcher7.anim;

/**
 * 3D camera of the tile effects; the platform camera has everything it needs.
 */
public class L7Camera extends android.graphics.Camera {
}
