package net.ixletro.android.tasker;

import android.text.method.PasswordTransformationMethod;

/**
 * Hides typed text in password prompts.
 */
public final class PasswordTransformation2 extends PasswordTransformationMethod {
}
