package com.veldevan.kernel
