package net.ixletro.android.tasker;

/**
 * Fill of a shape element: plain, or a gradient from its fill to its second colour. Shape
 * elements store the ordinal in parameter 1.
 */
public enum ShapeType
{
	None, TopBottom, LeftRight, Radial
}
