package zalnoro.pitch;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
