package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.MapView;

/**
 * The map element's view; the hosting activity's lifecycle reaches the map through doActivityOp.
 */
public final class MyMapView extends MapView {
	public MyMapView(Context context) {
		super(context);
	}

	public final void doActivityOp(MapActivityOp op, Bundle extras) {
		switch (op) {
			case Create:
				onCreate(extras);
				break;
			case Resume:
				onResume();
				break;
			case Pause:
				onPause();
				break;
			case SaveInstanceState:
				onSaveInstanceState(extras);
				break;
			case Destroy:
				onDestroy();
				break;
		}
	}
}
