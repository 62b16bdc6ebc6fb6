package designing.clock.neo01;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
