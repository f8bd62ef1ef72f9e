package mobi.rennovik.launcher2.appdb;

/**
 * The launcher's apps database. Only the type is named so far.
 */
public class AppDB {
}
