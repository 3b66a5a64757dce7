/*
 * Dialog button handler that opens the market page for a package when asked to, then closes the
 * Kid activity.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class MarketLinkClickListener implements DialogInterface.OnClickListener {

    final Kid kid;
    final boolean showMarketLink;
    final String packageName;

    MarketLinkClickListener(Kid kidActivity, boolean shouldShowMarketLink, String packageNameIn) {
	kid = kidActivity;
	showMarketLink = shouldShowMarketLink;
	packageName = packageNameIn;
    }

    @Override
    public final void onClick(DialogInterface dl, int which) {
	if (showMarketLink) {
	    Intent i = new Intent();
	    i.setData(Uri.parse("market://details?id=" + packageName));
	    kid.startActivity(i);
	}
	// finish runs whether or not the link was opened, so the activity closes either way.
	kid.finish();
    }
}
