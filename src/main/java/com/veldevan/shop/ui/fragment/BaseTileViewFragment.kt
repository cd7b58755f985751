package com.veldevan.shop.ui.fragment
