package com.weldevel.mario.qihu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
