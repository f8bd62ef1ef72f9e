/*
 * The calls DragController makes on the target under the finger: onDragEnter when the finger
 * arrives, onDragOver on each move, onDragExit when it leaves and also just before a drop, then
 * acceptDrop and, only if that returns true, onDrop.
 */
package mobi.rennovik.launcher2;

import android.graphics.Rect;

/**
 * A view that dragged items can be dropped on. x and y are the finger's position in the drag
 * layer; xOffset and yOffset where the finger holds the dragged view.
 */
public interface DropTarget {
    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo, Rect recycle);
}
