/*
 * Base for per-event filter settings, with a factory that picks the filter class from the event
 * type.
 */
package net.ixletro.android.tasker;

public abstract class EventFilter
{
    public static EventFilter create(EventType eventType)
    {
    	EventFilter filter = null;
    	// Stroke gets a StrokeFilter, LinkClick and Key share LinkClickFilter, and every other
    	// type gets null.
    	switch (eventType)
    	{
    		case Stroke:
    			filter = new StrokeFilter();
    			break;
    		case LinkClick:
    		case Key:
    			filter = new LinkClickFilter();
    			break;
    	}
    	return filter;
    }

    public abstract PackedData packState(int flags);
    public abstract boolean matches();
}
