/*
 * Switches the device torch through one of two back ends, chosen once and cached in static state.
 * One is a flashlight getter and setter found by reflection on the vibrator service's inner
 * service object; the other is the camera's torch flash mode, with a camera kept open while lit.
 * isTorchSupported picks the back end, so it must run before isTorchOn or setTorch, which do
 * nothing while the type is still unknown. Every public method is synchronized on the class,
 * guarding the shared camera and cached type.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.hardware.Camera;
import android.os.Vibrator;

import java.lang.reflect.Method;

public final class TorchController
{
   private static int TYPE_UNKNOWN = -1, TYPE_NONE = 0, TYPE_SERVICE = 1, TYPE_CAMERA = 2;

   /**
    * Camera held open while the camera torch is on; null otherwise.
    */
   private static Camera camera = null;
   /**
    * Cached back end; stays TYPE_UNKNOWN until isTorchSupported runs.
    */
   private static int torchType = TYPE_UNKNOWN;
   private static Boolean cameraPresent = null;

   private static Method setFlashlightEnabledMethod(final Object service)
   {
      return ReflectUtil.findMethod(service.getClass(),"setFlashlightEnabled", new Class[] {boolean.class});
   }
   
   private static Method getFlashlightEnabledMethod(final Object service)
   {
      return ReflectUtil.findMethodNoArgs(service.getClass(),"getFlashlightEnabled");
	}
	
   public static synchronized boolean isTorchSupported(final Context c)
   {
      boolean result = true;

      // calculate support the first time called
      //
      if (torchType == TYPE_UNKNOWN)
      {
         // The service back end is preferred; the camera is probed only when the service lacks it.
         if (hasServiceTorch(c))
            torchType = TYPE_SERVICE;
         else
         {
            boolean haveTorch = false;

            // only try to open a camera if the device has one
            if (hasCamera())
            {
               // This probe camera is a local, opened and released here and separate from the
               // static field; a non-null flash mode is taken as flash support.
               Camera camera = CameraProxy.open("Torch", "isSupportedFroyo");
               if (camera != null)
               {
                  haveTorch = camera.getParameters().getFlashMode() != null;
                  camera.release();
               }
            }

            if (haveTorch)
               torchType = TYPE_CAMERA;
            else
               torchType = TYPE_NONE;
         }

         TaskerLog.logInfo("Torch", "supportedType: " + torchType);
      }
      
      // Later calls return the cached answer without probing again.
      result = torchType != TYPE_NONE;

      return result;
   }

	@SuppressWarnings("rawtypes")
	private static boolean hasServiceTorch(final Context c)
	{
		final Object vibratorService = getVibratorService(c);
      
      // The service back end needs both the getter and the setter to be present.
      return ((vibratorService != null) && (getFlashlightEnabledMethod(vibratorService) != null) && (setFlashlightEnabledMethod(vibratorService) != null));
	}
	
   public synchronized static boolean isTorchOn(final Context c)
   {
      boolean result = false;
      
      // With the type unknown or none, neither branch runs and the result is false.
      if (torchType == TYPE_SERVICE)
      {
         final Object serviceObj = getVibratorService(c);
         
         TaskerLog.logInfo("Torch", "supported check: " + hasServiceTorch(c));
         
         Boolean setting = null;
         
         if (serviceObj != null)
         {
            TaskerLog.logInfo("Torch", "have service");
            
            setting = (Boolean) ReflectUtil.invoke(getFlashlightEnabledMethod(serviceObj), serviceObj, 0);
         }
         
         TaskerLog.logInfo("Torch", "done");
         
         if (setting != null)
            result = setting.booleanValue();
      }
      else if (torchType == TYPE_CAMERA)
      {
         // Only the camera this class holds is checked, so the torch reads as off whenever that
         // camera is not open.
         if (camera != null)
         {
            final String fMode = camera.getParameters().getFlashMode();
            result = (fMode != null) && fMode.equals(Camera.Parameters.FLASH_MODE_TORCH);
         }
      }
      
      return result;
   }
   
   public synchronized static void setTorch(final Context c, final boolean on)
   {
      if (torchType == TYPE_SERVICE)
      {
         TaskerLog.logInfo("Torch", "supported check: "+hasServiceTorch(c));
         
         final Object vibratorService = getVibratorService(c);
         
         if (vibratorService != null)
         {
            TaskerLog.logInfo("Torch", "have vibrator service");
            
            ReflectUtil.invoke(setFlashlightEnabledMethod(vibratorService), vibratorService, -1, on);
         }
         
         TaskerLog.logInfo("Torch", "done");
      }
      else if (torchType == TYPE_CAMERA)
      {
         // Turning on opens and keeps a camera if none is held; if opening fails, the method
         // returns with the field left null.
         Camera camera = TorchController.camera;
         if (on)
         {
            if (camera == null)
            {
               camera = CameraProxy.open("Torch", "setOnFroyo");
               TorchController.camera = camera;
               if (camera == null)
               {
                  TaskerLog.logWarn("Torch", "setOnFroyo: on: failed to open camera");
                  return;
               }
            }

            Camera.Parameters cp = camera.getParameters();
            
            cp.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cp.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);

            try
            {
               // A rejected parameter set is only logged, and the preview still starts.
               camera.setParameters(cp);
            }
            catch (Exception e)
            {
               TaskerLog.logWarn("Torch", "setOnFroyo: on: failed to set camera params");
            }

            camera.startPreview();
         }
         else
         {
            if (camera != null) {
               // turn flash off and release the camera
               try {
                  // The finally block releases the camera and clears the field even if stopping
                  // the preview or reading parameters throws, so the next turn-on opens a fresh
                  // camera.
                  camera.stopPreview();
                  Camera.Parameters cp = camera.getParameters();
                  cp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                  try {
                     camera.setParameters(cp);
                  } catch (Exception e) {
                     TaskerLog.logWarn("Torch", "setOnFroyo: off: failed to set camera params");
                  }
               } finally {
                  camera.release();
                  TorchController.camera = null;
               }
            }
         }
      }
   }

   public synchronized static boolean hasCamera()
   {
      if (cameraPresent != null) return cameraPresent;

      // The camera count is read once and cached.
      return (cameraPresent = Camera.getNumberOfCameras() > 0);
   }

	private static Object getVibratorService(final Context c)
	{
		final Vibrator service = (Vibrator) ServiceLocator.getSystemService(c, Context.VIBRATOR_SERVICE, "Torch", "getVib");

		if (service != null)
			return ReflectUtil.getField(service, "mService"); // Vibrator.mService

		return null;
	}
}
