/*
 * Accepts only directories that contain a brightness file, as located by
 * LightControl.getBrightnessFile, and logs why each entry is kept or skipped.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileFilter;

final class LightFileFilter implements FileFilter
{

    LightFileFilter()
    {
    }

    @Override
    public final boolean accept(File file)
    {
        // Plain files are rejected before any brightness path is built.
        if(file.isDirectory())
        {
            String s = file.getName();
            if(LightControl.getBrightnessFile(s).exists())
            {
                TaskerLog.logInfo("Lights", (new StringBuilder()).append("accept: ").append(s).toString());
                return true;
            }
            TaskerLog.logInfo("Lights", (new StringBuilder()).append("file not exist: ").append(file).toString());
        } else
        {
            TaskerLog.logInfo("Lights", (new StringBuilder()).append("not a dir: ").append(file).toString());
        }
        return false;
    }
}
