package melnoren.graphics;

/**
 * 3D camera of the cube and flipping tiles; the platform camera has everything it needs.
 */
public class Camera extends android.graphics.Camera {
}
