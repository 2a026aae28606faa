package co.velsatro.app1;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
