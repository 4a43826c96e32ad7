/*
 * Wraps the system LocationManager to feed position updates to one OnlocationDateListener. The
 * constructor requests updates right away, but only when the GPS provider is enabled, using the
 * best enabled provider for the criteria from getCriteria; stop() removes them. The inner
 * LocationListener passes each new fix, the last known fix when a provider is enabled, and null
 * when one is disabled to the listener set through setLocationDate. That listener must be set
 * before callbacks arrive, because they call it with no null check. getLocation reads the last
 * known fix on demand.
 */
package com.quavador.anzuo.util;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.quavador.api.OnlocationDateListener;

import java.util.Iterator;

public class GpsService {
	private static final String TAG = "GpsService";
	private OnlocationDateListener locationDate;
	private LocationManager locationManager;

	public void setLocationDate(OnlocationDateListener locationDate) {
		this.locationDate = locationDate;
	}

	/**
	 * Can return null in two ways: no enabled provider fits the criteria, or the chosen provider
	 * has no last known fix.
	 */
	public Location getLocation() {
		String provider = locationManager.getBestProvider(getCriteria(), true); // 获取GPS信息
		if (provider == null) {
			return null; // no provider is on
		}
		return locationManager.getLastKnownLocation(provider); // 通过GPS获取位置
	}

	public GpsService(Context context) {
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// Checks only the GPS provider; getBestProvider may still pick another enabled provider
		// that fits the criteria.
		if (locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			String provider = locationManager.getBestProvider(getCriteria(),
					true);

			// 1秒更新一次，或最小位移变化超过1米更新一次；
			locationManager.requestLocationUpdates(provider, 1000, 1,
					locationListener);
		}
	}

	/** Ends the location updates that the constructor asked for. */
	public void stop() {
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Asks for fine accuracy at low power, with no cost, speed, bearing or altitude needs; the
	 * constructor and getLocation both choose from these same criteria.
	 */
	private Criteria getCriteria() {
		Criteria criteria = new Criteria();
		// 设置精确度
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 设置是否要求速度
		criteria.setSpeedRequired(false);
		// 设置是否允许运营商收费
		criteria.setCostAllowed(false);
		// 设置是否需要方位信息
		criteria.setBearingRequired(false);
		// 设置是否需要海拔信息
		criteria.setAltitudeRequired(false);
		// 设置对电源的需求
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			locationDate.updateLocation(location); // 把更新的位置信息传递出去
			Log.i(TAG, "时间：" + location.getTime());
			Log.i(TAG, "经度：" + location.getLongitude());
			Log.i(TAG, "纬度：" + location.getLatitude());
			Log.i(TAG, "海拔：" + location.getAltitude());
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {
			// Only logs the provider status; the listener is not told.
			switch (i) {
			case LocationProvider.AVAILABLE:
				Log.i(TAG, "当前GPS状态为可见状态");
				break;
			case LocationProvider.OUT_OF_SERVICE:
				Log.i(TAG, "当前GPS状态为服务区外状态");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i(TAG, "当前GPS状态为暂停服务状态");
				break;
			}

		}

		@Override
		public void onProviderEnabled(String s) {
			// GPS开启时，取最后已知位置
			Location location = locationManager.getLastKnownLocation(s);
			locationDate.updateLocation(location);

		}

		@Override
		public void onProviderDisabled(String s) {
			// GPS关闭后，位置置为null
			locationDate.updateLocation(null);

		}
		
	};

	/**
	 * On each satellite-status event it counts the reported satellites, stopping when the iterator
	 * runs out or the count passes getMaxSatellites, and prints the count; the other events are
	 * only logged.
	 */
	private GpsStatus.Listener listener = new GpsStatus.Listener() {
		
		
			// GPS状态发生改变时
	       public void onGpsStatusChanged(int event)
	       {
	               switch (event)
	               {
	                       case GpsStatus.GPS_EVENT_FIRST_FIX:
	                               Log.i(TAG, "第一次定位");
	                               break;
	                       case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	                               Log.i(TAG, "卫星状态改变");
	                               // 获取当前状态
	                               GpsStatus gpsStatus = locationManager.getGpsStatus(null);
	                               // 获取卫星颗数的默认最大值
	                               int maxSatellites = gpsStatus.getMaxSatellites();
	                               // 创建一个迭代器保存所有卫星
	                               Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
	                                               .iterator();
	                               int count = 0;
	                               while (iters.hasNext() && count <= maxSatellites)
	                               {
	                                       iters.next();
	                                       count++;
	                               }
	                               System.out.println("搜索到：" + count + "颗卫星");
	                               break;
	                       case GpsStatus.GPS_EVENT_STARTED:
	                               Log.i(TAG, "定位启动");
	                               break;
	                       case GpsStatus.GPS_EVENT_STOPPED:
	                               Log.i(TAG, "定位结束");
	                               break;
	               }
	       }
	};
}
