package com.example.tuier;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
