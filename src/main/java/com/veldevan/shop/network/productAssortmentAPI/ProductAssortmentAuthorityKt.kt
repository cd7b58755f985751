package com.veldevan.shop.network.productAssortmentAPI
