/*
 * Holds the settings of a link-click or key event filter: an optional URL match string and a
 * stop-event flag, with matches returning true unless the event is stopped. packState writes only
 * the values that differ from their defaults, and the PackedData constructor leaves a field at its
 * default when its key is absent.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;

public class LinkClickFilter extends EventFilter implements ActionSerializable
{
	private boolean stopEvent = false;

    public static String getTypeName() { return "LinkClickFilter"; }
    public static int getTypeVersion() { return 1; }

    @Override
    public final boolean matches() { return !stopEvent; }

    public LinkClickFilter() {}

	@Override
	public final PackedData packState(int flags)
	{
		PackedData data = new PackedData(getTypeName(), getTypeVersion());
        // Null and false are the defaults, so leaving them out still round-trips.
        if (urlMatch != null)
            data.putString("urlMatch", urlMatch);
        if (stopEvent)
		    data.putBool("stopEvent", stopEvent);

		return data;
	}

	public LinkClickFilter(PackedData data)
	{
        if (data.hasKey("urlMatch"))
    		urlMatch = data.getString("urlMatch");

        if (data.hasKey("stopEvent"))
		    stopEvent = data.getBool("stopEvent");
	}

    public final void setStopEvent(boolean b) { stopEvent = b; }
    public final boolean isStopEvent() { return stopEvent; }

    private String urlMatch = null;
    public final boolean hasUrlMatch() { return (urlMatch != null); }
    public final String getUrlMatch() { return urlMatch; }

    public final void setUrlMatch(String urlMatch)
    {
        // Empty and null both clear the match, so hasUrlMatch stays false for "".
        if (TextUtils.isEmpty(urlMatch))
            this.urlMatch = null;
        else
            this.urlMatch = urlMatch;
    }
}
