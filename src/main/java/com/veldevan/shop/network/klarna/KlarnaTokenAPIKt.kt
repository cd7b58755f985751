package com.veldevan.shop.network.klarna
