package mobi.rennovik.launcher2;

/**
 * Contract for the view that shows every workspace screen at once.
 */
public interface AllScreensView {

    boolean isVisible();

    void setLauncher(Launcher launcher);

    void setWorkSpace(Workspace workSpace);

    /**
     * isClose marks a zoom that is closing the view.
     */
    void zoom(float zoom, boolean animate, boolean isClose);

    void surrender();

    void setDragcontroller(DragController dragController);

}
