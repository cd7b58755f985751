package com.veldevan.shop.model
