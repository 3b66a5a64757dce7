/*
 * Each event's three axis readings become the length of their vector, written as a whole number
 * into StateEdit's first sensor view.
 */
package net.ixletro.android.tasker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Shows the strength of the magnetic field, in microtesla, while StateEdit monitors it.
 */
final class MagneticSensorListener implements SensorEventListener {

	final StateEdit editor;

	MagneticSensorListener(StateEdit editor) {
		this.editor = editor;
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// For readings 3, 4 and 12 the length is 13; the int cast drops any fraction.
		editor.sensorViews[0].setText(Integer.toString((int) Math.sqrt(x * x + y * y + z * z)));
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
