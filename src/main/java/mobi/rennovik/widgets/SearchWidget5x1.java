/*
 * Inherits all SearchWidget behaviour; getClass in onUpdate gives it its own component name.
 */
package mobi.rennovik.widgets;

public class SearchWidget5x1 extends SearchWidget {

}
