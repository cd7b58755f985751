package com.veldevan.shop.network.ngcapi
