package com.selmezo.inappsdk;

public final class BuildConfig {
}
