package net.ixletro.android.tasker;

import android.view.View;

/**
 * The help button over the geometry editor: shows the element's help page.
 */
final class GeomHelpListener implements View.OnClickListener
{
	final SceneEditElement edit;

	GeomHelpListener(SceneEditElement sceneeditelement)
	{
		edit = sceneeditelement;
	}

	@Override
	public final void onClick(View view)
	{
		HTMLView.show(edit, edit.element.getHelpPage(), -1, HtmlMode.Inform);
	}
}
