/*
 * Keeps a Bundle's "text" entry in step with an editable view, so the bundle always holds the
 * latest typed text after each change.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

final class BundleTextWatcher implements TextWatcher
{
    final Bundle bundle;

    BundleTextWatcher(final Bundle bundle)
    {
        this.bundle = bundle;
    }

    @Override
    public final void afterTextChanged(final Editable charSequence)
    {
        // Runs after every edit and overwrites the previous value. The before-change and on-change
        // hooks are left empty.
        bundle.putString("text", charSequence.toString());
    }

    @Override
    public final void beforeTextChanged(final CharSequence charSequence, final int i, final int j, final int k)
    {
    }

    @Override
    public final void onTextChanged(final CharSequence charSequence, final int i, final int j, final int k)
    {
    }
}
