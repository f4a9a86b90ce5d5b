/*
 * Detects shakes from accelerometer events and calls onShake, which subclasses implement. Each
 * event's acceleration magnitude, in multiples of gravity, is compared with the previous reading.
 * register and unregister attach this listener to the default accelerometer and detach it.
 */
package com.veldatro.android.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class ShakeListener implements SensorEventListener {
	private long sensorLastUpdate;
	private double sensorLastForce;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			double force = 0;
			double shakeThreshHold = 2;
					
			// Dividing each axis by standard gravity makes a device at rest read about 1.
			force += Math.pow((event.values[0]/SensorManager.GRAVITY_EARTH), 2.0);
			force += Math.pow((event.values[1]/SensorManager.GRAVITY_EARTH), 2.0);
			force += Math.pow((event.values[2]/SensorManager.GRAVITY_EARTH), 2.0);
	
			force = Math.sqrt(force);
	
			// Fires when force drops below 2 right after a reading above 2, at most once per 2000
			// ms. For example, readings 2.5 then 1.1 trigger it, while 1.1 after 1.5 does not.
			if(force < shakeThreshHold && sensorLastForce > shakeThreshHold && System.currentTimeMillis() - sensorLastUpdate > 2000) {
				sensorLastUpdate = System.currentTimeMillis();
				
				onShake(force);
			}
			
			sensorLastForce = force;
		}
	}
	
	public void register(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}
	
	public void unregister(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
	}
	
	protected abstract void onShake(double force);
}
