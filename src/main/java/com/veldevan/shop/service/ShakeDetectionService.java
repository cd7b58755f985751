/*
 * Turns accelerometer readings into shake events for registered listeners. A Context given to
 * createInstance supplies the sensor manager; resume registers for readings and pause unregisters,
 * so readings arrive only between those calls. Each reading is converted to g and its magnitude
 * compared with a threshold. Accepted shakes are spaced by a 3000 ms window, which also drives the
 * shared shake count passed to listeners.
 */
package com.veldevan.shop.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.Notifier;
import com.veldevan.shop.model.DataObject;

public class ShakeDetectionService implements IService, SensorEventListener
{
	private static final String TAG = ShakeDetectionService.class.getSimpleName();

	public interface Listener
	{
		void onShake(int count);
	}

	private final Notifier<Listener> listeners = new Notifier<>();
	private SensorManager sensorManager;
	private Sensor accelerometer;

	private int shakeCount;
	private long lastShakeTime;

	private static ShakeDetectionService instance;

	@NonNull
	public static ShakeDetectionService getInstance()
	{
		// Without a prior createInstance, this returns an unstored instance built with no Context,
		// whose resume and pause do nothing because it has no sensor manager.
		ShakeDetectionService instance = ShakeDetectionService.instance;
		if ( instance == null)
		{
			Logger.e (TAG, "Tried to getInstance() prior to initiate");
			instance = new ShakeDetectionService(null);
		}
		return instance;
	}

	@NonNull
	static ShakeDetectionService createInstance(@NonNull final Context context)
	{
		instance = new ShakeDetectionService(context);
		return instance;
	}

	public void addListener(@NonNull final ShakeDetectionService.Listener listener)
	{
		listeners.register(listener);
	}

	private ShakeDetectionService(@Nullable final Context context)
	{
		if ( context != null)
		{
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	@Override
	public void initialize( @NonNull final Context context)
	{
	}

	@Override
	public void start()
	{

	}

	@Override
	public void resume()
	{
		if ( sensorManager != null)
		{
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onSensorChanged(@NonNull final SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Dividing by standard gravity turns m/s² into g, so a device at rest reads about 1 g.
			x /= SensorManager.GRAVITY_EARTH;
			y /= SensorManager.GRAVITY_EARTH;
			z /= SensorManager.GRAVITY_EARTH;
			float G_FORCE_DELTA = 2.7f;
			// Example: x=25, y=10, z=9.8 m/s² gives about 2.55, 1.02 and 1.0 g and a magnitude of
			// about 2.92, which is above 2.7 and counts as a shake.
			float force = (float) Math.sqrt(x * x + y * y + z * z);

			if (force > G_FORCE_DELTA)
			{
				long currentTime = System.currentTimeMillis();

				//Ignore shakes within 3 seconds of the last one
				if (lastShakeTime + 3000 > currentTime)
				{
					return;
				}

				//reset if the last shake was more than 3 seconds ago.
				if (lastShakeTime + 3000 < currentTime)
				{
					// Shorter gaps returned above, so the count survives only when the gap is
					// exactly 3000 ms; the first shake, with lastShakeTime at 0, resets to 0 and
					// then counts 1.
					shakeCount = 0;
				}

				lastShakeTime = currentTime;
				shakeCount++;

				listeners.notifyTargets(new Notifier.NotificationRunnable() {
					@Override
					public void onNotify(@NonNull Object target) {
						((ShakeDetectionService.Listener) target).onShake(shakeCount);
					}
				});

			}
		}
	}

	@Override
	public void onAccuracyChanged(@NonNull final Sensor sensor, final int accuracy)
	{
		//no-op
	}

	@Override
	public void pause()
	{
		if ( sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void detach()
	{

	}

	@Override
	public void release()
	{

	}

	@Override
	public void onDataChanged(boolean deepDataChange, @NonNull DataObject changedObject)
	{
	}

}
