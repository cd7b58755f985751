package com.veldevan.shop.network.bopisInventoryAPI
