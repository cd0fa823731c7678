package eu.calrator.vozejkmap;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
