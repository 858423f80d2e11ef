package com.NortaDor.CET;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
