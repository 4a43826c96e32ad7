package com.quavador.api;

import android.location.Location;

/**
 * 定位服务
 * 
 */

public interface OnlocationDateListener {
	 /// <summary>
    /// 获取定位位置
    /// </summary>
    void updateLocation(Location Location);
}
