/*
 * Gets each drag's outcome from the DragController: the target view, or null, and whether the
 * target accepted the drop.
 */
package mobi.rennovik.launcher2;

import android.view.View;

/**
 * A view that drags start from.
 */
public interface DragSource {
    void setDragController(DragController dragger);

    void onDropCompleted(View target, boolean success);
}
