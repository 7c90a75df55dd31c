package info.telsavo.rasteniya;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
