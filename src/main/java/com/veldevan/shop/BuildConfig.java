package com.veldevan.shop;

public final class BuildConfig {
}
