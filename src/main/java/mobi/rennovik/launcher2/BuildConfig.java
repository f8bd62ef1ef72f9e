package mobi.rennovik.launcher2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
