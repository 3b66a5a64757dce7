package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.Map;

/**
 * ExecuteService's script handler. Message 0 starts a script that needs no activity, under the
 * session id (the task id) its action waits on; message 1 with no interpreter asks a session to
 * stop. The interpreters' own reports (1 done, 2 error, 3 timeout) end their session, with an error
 * for 2 and 3.
 */
final class BackgroundHandler extends Handler
{
    final ExecuteService service;

    BackgroundHandler(ExecuteService service)
    {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        synchronized (service.jsiInstances)
        {
            if (msg.what == 0)
            {
                Bundle data = msg.getData();
                int id = data.getInt("id");
                TaskerLog.debug("E", "jsi start " + id + " from " + data.getString("src"));
                JsInterpreter jsi = JsInterpreter.runPureScript(service, 0, this, data.getInt("p"),
                        data.getBoolean("ae"), data.getString("s"), data.getString("l"), data.getBundle("b"), null);
                if (jsi == null)
                    service.stopJsi(id, true);
                else
                    service.jsiInstances.put(Integer.valueOf(id), jsi);
            }
            else if (msg.obj == null)
                service.stopJsi(msg.arg1, false);
            else
            {
                Iterator it = service.jsiInstances.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    if (entry.getValue() == msg.obj)
                    {
                        if (msg.what == 2)
                            JsInterpreter.flashErrorBundle(service, msg.getData());
                        service.stopJsi(((Integer) entry.getKey()).intValue(), msg.what != 1);
                        break;
                    }
                }
            }
        }
    }
}
