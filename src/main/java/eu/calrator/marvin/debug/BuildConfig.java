package eu.calrator.marvin.debug;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
