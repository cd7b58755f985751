package com.veldevan.shop.profiler
