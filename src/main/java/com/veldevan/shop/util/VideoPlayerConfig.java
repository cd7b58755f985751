package com.veldevan.shop.util;

public class VideoPlayerConfig {
}
