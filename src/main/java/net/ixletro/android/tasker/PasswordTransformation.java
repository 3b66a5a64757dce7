/*
 * Masks typed characters like the platform password method, and keeps a reference to the
 * EditTextElement it was created for.
 */
package net.ixletro.android.tasker;

import android.text.method.PasswordTransformationMethod;

final class PasswordTransformation extends PasswordTransformationMethod
{
	final EditTextElement element; 

    PasswordTransformation(EditTextElement editTextElement)
    {
    	element = editTextElement;
    }
}
