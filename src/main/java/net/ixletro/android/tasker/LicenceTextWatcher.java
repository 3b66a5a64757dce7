/*
 * Updates the Licence screen's button label and title while the licence code field is edited,
 * switching between buying and validating.
 */
package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

final class LicenceTextWatcher implements TextWatcher
{

    final Licence licence;

    LicenceTextWatcher(Licence licenceActivity)
    {
	licence = licenceActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
	// Once the statuses include VALID, the labels are left as they are.
	if (licence.statuses.contains(LicenceStatus.VALID))
	    return;
	// An empty field offers the market purchase button; any text offers validation.
	if (TextUtils.isEmpty(editable.toString()))
	{
	    licence.actionButton.setText(ResourceUtil.getString(licence, R.string.button_label_buy_market, new Object[0]));
	    licence.setTitle(ResourceUtil.getString(licence, R.string.ml_licence_info_no_code, new Object[0]));
	    return;
	} else
	{
	    licence.actionButton.setText(ResourceUtil.getString(licence, R.string.button_label_validate, new Object[0]));
	    licence.setTitle(ResourceUtil.getString(licence, R.string.ml_licence_info, new Object[0]));
	    return;
	}
    }

    /**
     * Only afterTextChanged acts; these two callbacks are required by TextWatcher.
     */
    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }
}
