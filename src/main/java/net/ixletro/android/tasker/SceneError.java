package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Why a stored scene can't be used by an action: a message id and its arguments.
 */
public final class SceneError
{
	final int messageId;
	final Object[] args;

	public SceneError(int messageId, Object[] args)
	{
		this.messageId = messageId;
		this.args = args;
	}

	public final boolean showError(Context context)
	{
		return FileUtil.showError(context, messageId, args);
	}
}
