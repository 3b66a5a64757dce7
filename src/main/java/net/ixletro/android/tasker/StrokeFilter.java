/*
 * Decides whether a swipe matches a stroke event by its length and its compass-style direction.
 * getDirection sorts a stroke vector into one of eight directions, requiring one axis to be at
 * least twice the other before calling the stroke straight. matchesStroke first requires the
 * truncated length to reach minLength. direction and minLength default to Any and 100, and
 * packState and the PackedData constructor omit and restore exactly those defaults.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

public class StrokeFilter extends EventFilter implements ActionSerializable
{
	// both arrays are indexed by StrokeDirection ordinal
	private static final int [] arrowValues = new int [] {
		1931, 657, 956, 526, 1011, 657, 657, 956, 956 };
	
	/**
	 * Both arrays need an entry for every StrokeDirection value, since getDirectionNames indexes
	 * them by ordinal.
	 */
	private static final int [] directionLabelIds = new int [] {
		-1, -1, -1, -1, -1, 526, 1011, 526, 1011
	};	     

    public static int getLength(float x, float y)
    {
    	// Truncates the Euclidean length, e.g. (60, 80) gives 100, and (70, 70) gives 98.99,
    	// truncated to 98.
    	return (int)Math.sqrt(x*x + y*y);
    }

   /**
    * collect direction names
    */
    public static String[] getDirectionNames(Resources res)
    {
    	String [] directionNames = new String [StrokeDirection.values().length];
    	for (int i=0; i<directionNames.length; i++)
    	{
   			directionNames[i] = ResourceUtil.getString(res, arrowValues[i]);
   			// A -1 entry means the name is just the arrow text, with no extra label appended.
   			if (directionLabelIds[i] != -1)
   				directionNames[i] += " & " + ResourceUtil.getString(res, directionLabelIds[i]);
    	}
    	return directionNames;
    }

    public static String getTypeName() { return "StrokeFilter"; }

    // weighted direction determination
	public static StrokeDirection getDirection(float x, float y)
	{
		double ax, ay; 

		ax = Math.abs(x);
		ay = Math.abs(y);

		final double weight = 2.0;   // to be on an axis needs 2x the other component, else corner
		
		double xw = ax * weight;
		double yw = weight * ay;
		
		StrokeDirection d = StrokeDirection.Any;
		// E.g. (10, 3): 3 is below 20, so not vertical, but 10 reaches 6, so Right; (4, 3) fails
		// both tests (3 < 8, 4 < 6) and lands in the corner branch as UpRight. Positive y counts
		// as Up.
		if (ay >= xw)
			d = (y >= 0) ? StrokeDirection.Up : StrokeDirection.Down;
		else if (ax >= yw)
			d = (x >= 0) ? StrokeDirection.Right : StrokeDirection.Left;
		else if (ay <= xw && ax <= yw)
		{
		    if (x >= 0)
		    	d = (y >= 0) ? StrokeDirection.UpRight : StrokeDirection.DownRight;
		    else
		    	d = (y <= 0) ? StrokeDirection.DownLeft : StrokeDirection.UpLeft;
		}

		return d;
	} 

	public StrokeFilter() {}

	@Override
	public final PackedData packState(int flags)
	{
		PackedData data = new PackedData(getTypeName(), getTypeVersion());
		if (direction != StrokeDirection.Any)
			data.putString("dir", direction.toString());
		if (minLength != 100)
			data.putInt("minLength", minLength);
		return data;
	}

	public StrokeFilter(PackedData data)
	{
		// valueOf throws IllegalArgumentException if the stored name is not a StrokeDirection.
		direction = data.hasKey("dir") ? StrokeDirection.valueOf(data.getString("dir")) : StrokeDirection.Any;
		minLength = data.getInt("minLength", 100);
	} 

    private StrokeDirection direction = StrokeDirection.Any;
    public final void setDirection(StrokeDirection d) { direction = d; }
    public final int getDirectionIndex() { return direction.ordinal(); }

    private int minLength = 100;
    public final void setMinLength(int l) { minLength = l; }
    public final int getMinLength() { return minLength; }
    
    public static int getTypeVersion() { return 1; }

    @Override
    public final boolean matches() { return true; }

    public final boolean matchesStroke(float x, float y)
    {
    	boolean match = false;

    	int length = getLength(x, y);
    	// Strokes shorter than minLength never match, whatever their direction.
    	if (length >= minLength)
    	{
    		StrokeDirection inputDirection = getDirection(x, y);

    		match = (direction == StrokeDirection.Any) || (direction == inputDirection);
    	}
    	return match;
    }
}
