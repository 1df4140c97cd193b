package com.dratara.projetisima;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
