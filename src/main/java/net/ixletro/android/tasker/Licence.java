package net.ixletro.android.tasker;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import java.util.EnumSet;

/**
 * The licence screen: with the code field empty its button buys from the store, with a code typed
 * it has the licence server check the code. It closes with RESULT_OK once the licence is valid.
 */
public class Licence extends MyActivity
{
	final EnumSet<LicenceStatus> statuses = EnumSet.noneOf(LicenceStatus.class);
	Button actionButton;
	private EditText codeEdit;

	@Override
	public void onCreate(Bundle icicle)
	{
		setResult(RESULT_CANCELED);
		super.onCreate(icicle);
		setContentView(R.layout.licence);

		codeEdit = (EditText) findViewById(R.id.licence_code_edit);
		actionButton = (Button) findViewById(R.id.button_licence_action);
		actionButton.setOnClickListener(new LicenceClickListener(this));

		LicenceTextWatcher watcher = new LicenceTextWatcher(this);
		codeEdit.addTextChangedListener(watcher);
		watcher.afterTextChanged(codeEdit.getText());
	}

	final void runAction()
	{
		String code = FileUtil.getText(codeEdit).trim();

		if (code.length() == 0) {
			if (StoreBilling.purchase(this))
				statuses.add(LicenceStatus.VALID);
			else
				FileUtil.showError(this, R.string.licence_not_paid);
		} else if (LicenceServer.validate(code))
			statuses.add(LicenceStatus.VALID);
		else
			FileUtil.showError(this, R.string.licence_code_refused);

		if (statuses.contains(LicenceStatus.VALID)) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
