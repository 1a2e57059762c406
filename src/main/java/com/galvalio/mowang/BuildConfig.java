package com.galvalio.mowang;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
