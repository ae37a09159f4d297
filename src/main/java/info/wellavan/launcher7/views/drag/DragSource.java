package info.wellavan.launcher7.views.drag;

import android.view.View;

/**
 * Interface defining an object that can originate a drag.
 *
 */
public interface DragSource {
	/**
	 * This method tells the source to set communication to and from a 
	 * drag controller.
	 * @param dragger DragController that handles drag and drop operation
	 * based on touch events.
	 */
	void setDragController(DragController dragger);

	/**
	 * This method notifies the receiver of the final state of the drag.
	 * receiving item should clean up variables used during the drag and
	 * remove the item from its original parent location if success is true.
	 * @param target what will receive the drop, to be distinguished from 
	 *  the scroll target.
	 * @param success indicate if the drag was successful. 
	 */
	 void onDropCompleted(View target, boolean success);

}
