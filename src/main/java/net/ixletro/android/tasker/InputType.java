package net.ixletro.android.tasker;

/**
 * Input mode of a text edit element; EditTextElement stores the ordinal in parameter 7.
 */
public enum InputType
{
	Normal, PassCode
}
