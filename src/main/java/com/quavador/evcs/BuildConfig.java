package com.quavador.evcs;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
