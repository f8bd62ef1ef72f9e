/*
 * Interface for anything that can be moved to a page by its index.
 */
package mobi.rennovik.launcher2;

public interface Indicator {
    public void gotoPage(int i);
}
