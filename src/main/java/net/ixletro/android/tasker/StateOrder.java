package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Orders category ids by their titles in the current language, then moves the two given ids, when
 * listed, to the end: lastId before finalId (such as third-party, then removed).
 */
public final class StateOrder {

	public static void applyOrder(Context context, int lastId, int finalId, List categories, final Map titleIds) {
		final Resources res = context.getResources();
		Collections.sort(categories, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				return title(res, titleIds, a).compareToIgnoreCase(title(res, titleIds, b));
			}
		});
		for (int id : new int[] { lastId, finalId }) {
			if (categories.remove(Integer.valueOf(id)))
				categories.add(id);
		}
	}

	private static String title(Resources res, Map titleIds, Object categoryId) {
		return ResourceUtil.getString(res, ((Integer) titleIds.get(categoryId)).intValue());
	}
}
