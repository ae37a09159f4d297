package info.wellavan.launcher7.views.drag;

/**
 * Handles a drag and drop operation for a DragSource.
 */
public class DragController {
}
