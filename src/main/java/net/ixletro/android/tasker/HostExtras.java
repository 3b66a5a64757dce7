package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;

//
// Methods for host extras bundle elements
//
public final class HostExtras {

    // HOST_CAPABILITIES

    public static Intent setHostCapabilities (Intent intent, int value)
    {
        // the value argument is ignored; a fixed capability set is always sent
        return intent.putExtra("net.ixletro.android.tasker.extras.HOST_CAPABILITIES", 126);
    }

    /**
     * Returns null if the host bundle is null, lacks the key, or holds a non-Bundle value.
     */
    public static Bundle getVariablesBundle(Bundle hostBundle)
    {
        return (Bundle)PluginExtras.getBundleValue(hostBundle, "net.ixletro.android.tasker.extras.VARIABLES", Bundle.class,
                "getVariablesBundle");
    }
}
