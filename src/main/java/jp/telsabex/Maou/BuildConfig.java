package jp.telsabex.Maou;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
