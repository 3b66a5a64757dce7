/*
 * An entry built on StateListBuilder that adds a title, a summary and two flags. The superclass
 * receives the id, index, list resource, short name, a fixed 4 and the remaining arguments.
 */
package net.ixletro.android.tasker;

public final class TaggedAction extends StateListBuilder {
	private String summary;
	private String title;
	private boolean enabled;
	private boolean checkable;

	public TaggedAction(int id, int index, int listRes, String shortName, String summary, String title, boolean enabled, boolean checkable, Object ... args) {
		super(id, index, listRes, shortName, 4, args);
		this.title = title;
		this.summary = summary;
		this.enabled = enabled;
		this.checkable = checkable;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * True only when both flags are set; an entry that is checkable but disabled is inactive.
	 */
	public boolean isActive() {
		return this.enabled && this.checkable;
	}

	public String getSummary() {
		return this.summary;
	}

	public String getTitle() {
		return this.title;
	}
}
