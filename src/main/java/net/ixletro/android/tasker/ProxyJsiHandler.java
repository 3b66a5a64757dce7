/*
 * Maps result codes from the proxy's jsi run onto exactly one exitProxy call each. Code 1 exits
 * normally with the local variables. Code 2 flashes the error bundle and exits with Error. Code 3
 * exits with Error on timeout. Any other code is logged and exits with Error, keeping the local
 * variables.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class ProxyJsiHandler extends Handler {

    final ProxyTransparent proxy;

    ProxyJsiHandler(ProxyTransparent proxy) {
        // The no-argument Handler constructor binds to the constructing thread's Looper, so the
        // exits run on that thread.
        super();
        this.proxy = proxy;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                TaskerLog.logInfo("ProxyTransparent", "jsi exit have vars " + (proxy.jsi._getLocalVars() != null));
                ProxyTransparent.exitProxy(proxy, "jsiExit", ProxyState.None, proxy.jsi._getLocalVars());
                break;

            case 2:
                TaskerLog.logInfo("ProxyTransparent", "jsi error");
                JsInterpreter.flashErrorBundle(proxy, msg.getData());
                ProxyTransparent.exitProxy(proxy, "jsiError", ProxyState.Error, null);
                break;

            case 3:
                TaskerLog.logInfo("ProxyTransparent", "jsi timeout");
                ProxyTransparent.exitProxy(proxy, "jsiTimeout", ProxyState.Error, null);
                break;

            default:
                TaskerLog.logError("ProxyTransparent", "jsiHandler: unexpected JSI what " + msg.what);
                ProxyTransparent.exitProxy(proxy, "jsiUnknown", ProxyState.Error, proxy.jsi._getLocalVars());
                break;
        }
    }
}
