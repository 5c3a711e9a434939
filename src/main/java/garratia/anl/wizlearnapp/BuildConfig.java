package garratia.anl.wizlearnapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
