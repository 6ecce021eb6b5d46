package com.lannotix.cloudapps;

public final class BuildConfig {
	  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
