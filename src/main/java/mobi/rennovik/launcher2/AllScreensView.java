package mobi.rennovik.launcher2;

/**
 * Contract for the view that shows every workspace screen at once.
 */
public interface AllScreensView {

    boolean isVisible();

    void setLauncher(Launcher launcher);

    void setWorkSpace(Workspace workSpace);

    /**
     * manageMode shows the view for managing screens, with an add-screen tile at the end.
     */
    void zoom(float zoom, boolean animate, boolean manageMode);

    void surrender();

    void setDragcontroller(DragController dragController);

}
