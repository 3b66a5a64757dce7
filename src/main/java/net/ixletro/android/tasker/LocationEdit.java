package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Edits a LocationTask: latitude, longitude, radius in metres and the GPS and network providers.
 * The location, with whatever else the given one held, goes back packed under "scntxt" on back; a
 * number that doesn't parse keeps its old value.
 */
public class LocationEdit extends Activity {

	private LocationTask location;
	private EditText latitude, longitude, radius;
	private CheckBox gps, network;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.locationedit);
		latitude = (EditText) findViewById(R.id.latitude);
		longitude = (EditText) findViewById(R.id.longitude);
		radius = (EditText) findViewById(R.id.radius);
		gps = (CheckBox) findViewById(R.id.gps);
		network = (CheckBox) findViewById(R.id.network);
		Bundle bundle = getIntent().getBundleExtra("scntxt");
		location = (bundle == null) ? new LocationTask() : new LocationTask(new PackedData(bundle));
		latitude.setText(String.valueOf(location.getLatitude()));
		longitude.setText(String.valueOf(location.getLongitude()));
		radius.setText(String.valueOf(location.getRadius()));
		gps.setChecked(location.isGpsEnabled());
		network.setChecked(location.isNetworkEnabled());
	}

	private static Double number(EditText edit) {
		return FileUtil.parseDoubleOrNull(FileUtil.getText(edit));
	}

	@Override
	public void onBackPressed() {
		if (number(latitude) != null)
			location.setLatitude(number(latitude));
		if (number(longitude) != null)
			location.setLongitude(number(longitude));
		if (number(radius) != null)
			location.setRadius(number(radius).floatValue());
		location.setGpsEnabled(gps.isChecked());
		location.setNetworkEnabled(network.isChecked());
		setResult(RESULT_OK, new Intent().putExtra("scntxt", location.pack(0).toBundle()));
		finish();
	}
}
