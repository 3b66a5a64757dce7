package net.ixletro.android.tasker;

/**
 * Told by PropertiesElement.matchesFilter which of its parts refer to the searched name.
 */
public interface MatchCallback {
	void onFilterMatch();
	void onTitleMatch();
	void onSubtitleMatch();
	void onTextMatch();
}
