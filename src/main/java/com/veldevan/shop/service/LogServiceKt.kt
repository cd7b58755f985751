package com.veldevan.shop.service
