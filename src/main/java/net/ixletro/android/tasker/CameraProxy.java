/*
 * Takes one photo without a visible preview and reports the outcome to ExecuteService. onCreate
 * unpacks the action and opens the camera facing the chosen way. It then applies the picture size
 * and the scene, white balance, flash and focus values, starts a preview on an off-screen texture
 * and asks for a JPEG. onPictureTaken writes the returned bytes to the named file under the
 * external root. Every path ends in exit, which runs once, so a later call from onDestroy changes
 * nothing. The static helpers list and translate camera values for the editor.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo action's activity (ExecuteService starts it as proxy 0 with the action in the aci
 * extra) and the camera helpers the action editor uses. Args: 0 camera (0 rear, 1 front), 1 file,
 * 5 picture size, 6 scene, 7 white balance, 8 flash, 9 focus (indices into ActionSpecs' values).
 */
public class CameraProxy extends Activity implements Camera.PictureCallback {
	private static final String TAG = "CameraProxy";

	/**
	 * Held from a successful open until exit releases it.
	 */
	private Camera camera = null;
	private File outFile = null;
	/**
	 * Set by the first exit so that the service is signalled and the camera released only once.
	 */
	private boolean exited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle packed = getIntent().getBundleExtra("aci");
		if (packed == null) {
			exit("noAction", ProxyState.Error);
			return;
		}
		TaskAction action = new TaskAction(new PackedData(packed));
		// Any nonzero arg 0 asks for the front camera, and 0 asks for the rear one.
		int index = getCameraIndex(action.getIntArg(0).getValue() != 0 ? 1 : 0);
		camera = (index == -1) ? null : open(index, TAG, "onCreate");
		String name = action.getStringArg(1).getValue();
		File dir = FileUtil.getExternalRoot();
		// A missing name or an unavailable external root leaves outFile null, which ends the
		// activity as an error.
		outFile = (name == null || name.length() == 0 || dir == null) ? null : new File(dir, name);
		if (camera == null || outFile == null) {
			exit(camera == null ? "noCamera" : "noFile", ProxyState.Error);
			return;
		}
		try {
			Camera.Parameters p = camera.getParameters();
			// The stored size is used only if it matches, ignoring case, a size the camera lists;
			// otherwise the camera keeps its own size.
			String size = findSize(action.getStringArg(5).getValue(), getPictureSizes(camera, false));
			if (size != null) {
				int x = size.indexOf('x');
				// Splits "WxH" at the 'x', so "1600x1200" gives a width of 1600 and a height of
				// 1200.
				p.setPictureSize(Integer.parseInt(size.substring(0, x)), Integer.parseInt(size.substring(x + 1)));
			}
			setParam(p, CameraParam.Scene, action.getIntArg(6).getValue(), ActionSpecs.sceneValues);
			setParam(p, CameraParam.White, action.getIntArg(7).getValue(), ActionSpecs.whiteValues);
			setParam(p, CameraParam.Flash, action.getIntArg(8).getValue(), ActionSpecs.flashValues);
			setParam(p, CameraParam.Focus, action.getIntArg(9).getValue(), ActionSpecs.focusValues);
			// The changed values take effect only once the parameters are passed back here.
			camera.setParameters(p);
			// The camera needs a running preview before takePicture, and a SurfaceTexture that is
			// never shown gives it a target without a view.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			camera.takePicture(null, null, this);
		} catch (Exception e) {
			TaskerLog.logError(TAG, "takePicture", e);
			exit("takePicture", ProxyState.Error);
		}
	}

	private void setParam(Camera.Parameters p, CameraParam param, int value, String[] values) {
		// Index 0, or any index outside the table, leaves the camera's current setting as it is.
		if (value <= 0 || value >= values.length)
			return;
		if (param == CameraParam.Scene)
			p.setSceneMode(values[value]);
		else if (param == CameraParam.White)
			p.setWhiteBalance(values[value]);
		else if (param == CameraParam.Flash)
			p.setFlashMode(values[value]);
		else
			p.setFocusMode(values[value]);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		boolean ok = false;
		try {
			// Parent directories are created first; any failure is reported by the write itself.
			File parent = outFile.getParentFile();
			if (parent != null)
				parent.mkdirs();
			FileOutputStream out = new FileOutputStream(outFile);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			ok = true;
		} catch (Exception e) {
			TaskerLog.logError(TAG, "write " + outFile, e);
		}
		// A failed write still exits, but as an error.
		exit("taken", ok ? ProxyState.None : ProxyState.Error);
	}

	@Override
	public void onDestroy() {
		// Closing before the picture arrives reports Cancelled; after an earlier exit, this call
		// does nothing.
		exit("destroy", ProxyState.Cancelled);
		super.onDestroy();
	}

	// only the first exit counts: it frees the camera, answers the task and closes
	private void exit(String reason, ProxyState state) {
		if (!exited) {
			exited = true;
			TaskerLog.logInfo(TAG, "exit: " + reason + ": " + state);
			if (camera != null) {
				camera.release();
				camera = null;
			}
			ExecuteService.signalProxyExit(state, null);
			finish();
		}
	}

	/** The id of the camera facing rear (0) or front (1), or -1. */
	public static int getCameraIndex(int taskerIndex) {
		// Any index other than 1 means the rear camera.
		int facing = (taskerIndex == 1) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Returns the first camera, in id order, with that facing.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return i;
		}
		return -1;
	}

	public static Camera open(int index, String tag, String where) {
		try {
			// If the open fails, the failure is logged and null is returned.
			return Camera.open(index);
		} catch (Exception e) {
			TaskerLog.logWarn(tag, where + ": open camera " + index + ": " + e);
			return null;
		}
	}

	public static Camera open(String tag, String where) {
		try {
			return Camera.open();
		} catch (Exception e) {
			TaskerLog.logWarn(tag, where + ": open camera: " + e);
			return null;
		}
	}

	/** The picture sizes as WxH, or null when there is no camera. */
	public static String[] getPictureSizes(Camera cam, boolean log) {
		if (cam == null)
			return null;
		List<Camera.Size> sizes = cam.getParameters().getSupportedPictureSizes();
		if (sizes == null)
			return null;
		String[] r = new String[sizes.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = sizes.get(i).width + "x" + sizes.get(i).height;
		if (log)
			TaskerLog.logInfo(TAG, "picture sizes: " + r.length);
		return r;
	}

	public static String findSize(String size, String[] sizes) {
		if (size != null && sizes != null) {
			for (String s : sizes) {
				// Compares against the trimmed stored size, ignoring case, and returns the
				// camera's own spelling.
				if (s.equalsIgnoreCase(size.trim()))
					return s;
			}
		}
		return null;
	}

	/** The values the camera supports for param, or null. */
	public static List getSupported(CameraParam param, Camera cam, boolean log) {
		if (cam == null)
			return null;
		Camera.Parameters p = cam.getParameters();
		List r;
		if (param == CameraParam.Flash)
			r = p.getSupportedFlashModes();
		else if (param == CameraParam.Focus)
			r = p.getSupportedFocusModes();
		else if (param == CameraParam.White)
			r = p.getSupportedWhiteBalance();
		else
			r = p.getSupportedSceneModes();
		if (log)
			TaskerLog.logInfo(TAG, param + " supported: " + r);
		// Copied, so the caller gets its own list.
		return (r == null) ? null : new ArrayList(r);
	}

	/** The label of each supported value that the values table knows. */
	public static List getLabels(Resources res, List supported, int[] labels, String[] values) {
		List r = new ArrayList();
		for (Object v : supported) {
			// Supported values missing from the table are dropped; labels must line up with values
			// by index.
			int i = FileUtil.indexOf((String) v, values);
			if (i != -1)
				r.add(ResourceUtil.getString(res, labels[i]));
		}
		return r;
	}

	/** The index in values of the value whose label is given, or -1. */
	public static int getValue(Resources res, String label, String[] values) {
		// The labels table is chosen by the identity of the values array, so any array other than
		// the flash, focus or scene tables gets the white-balance labels.
		int[] labels = (values == ActionSpecs.flashValues) ? ActionSpecs.flashLabels : (values == ActionSpecs.focusValues) ? ActionSpecs.focusLabels
				: (values == ActionSpecs.sceneValues) ? ActionSpecs.sceneLabels : ActionSpecs.whiteLabels;
		// Stops at the shorter of the two tables, and the label text must match exactly.
		for (int i = 0; i < values.length && i < labels.length; i++) {
			if (ResourceUtil.getString(res, labels[i]).equals(label))
				return i;
		}
		return -1;
	}
}
