package com.veldevan.shop.ui.adapter
