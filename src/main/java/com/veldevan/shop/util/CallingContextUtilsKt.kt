package com.veldevan.shop.util
