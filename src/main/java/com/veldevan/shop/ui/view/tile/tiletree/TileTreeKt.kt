package com.veldevan.shop.ui.view.tile.tiletree
