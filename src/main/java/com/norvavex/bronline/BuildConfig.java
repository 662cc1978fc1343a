package com.norvavex.bronline;

/**
 * The build's constants, as Gradle generates them for the market flavour's release build.
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "market";
}
