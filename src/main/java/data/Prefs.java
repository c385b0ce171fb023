/*
 * Keeps the user's settings in the per-user Java preferences node for this package, reached
 * through one lazily created shared instance. Each getter reads its key with a default, and each
 * setter first reads the current value as the old one, stores the new one and fires a property
 * change named after the key, so bound views follow. Enums are stored by constant name, and lists
 * as comma-joined names.
 */
package data;

import com.jgoodies.binding.beans.Model;

import java.util.EnumSet;
import java.util.prefs.Preferences;

/**
 * The user's preferences, kept between runs in the Java preferences store. Every change is
 * written through and announced to property change listeners.
 */
public class Prefs extends Model {
	/**
	 * isCheck is true for Download and CheckOnly, false only for NoCheck.
	 */
	public static enum AutomaticUpdate {
		Download, CheckOnly, NoCheck;

		public boolean isCheck() {
			return this != NoCheck;
		}
	}

	public static enum LaunchOption { GRLDR, USB, PTE }

	/** The pages of the session report; the stylesheet gets a "show" parameter for each. */
	public static enum Page { Interpretation, Graphs, Tabulated, RawData, Histogram }

	private static final String[] DEFAULT_COLUMNS =
		{ "subject", "lastName", "firstName", "middleName", "birthDate", "male" };

	private static Prefs prefs;

	/**
	 * Synchronized so two threads asking first cannot each create an instance.
	 */
	public static synchronized Prefs getPrefs() {
		if (prefs == null)
			prefs = new Prefs();
		return prefs;
	}

	private final Preferences store = Preferences.userNodeForPackage(Prefs.class);

	private Prefs() { }

	private boolean get(String name, boolean def) {
		return store.getBoolean(name, def);
	}

	/**
	 * The value is stored before listeners hear of it, so a listener that reads the preference
	 * back sees the new value.
	 */
	private void put(String name, boolean old, boolean value) {
		store.putBoolean(name, value);
		firePropertyChange(name, old, value);
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for a stored name with no matching constant, so
	 * an unknown name yields the default instead of failing.
	 */
	private <E extends Enum<E>> E get(String name, Class<E> type, E def) {
		try {
			return Enum.valueOf(type, store.get(name, def.name()));
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	private void put(String name, Enum<?> old, Enum<?> value) {
		store.put(name, value.name());
		firePropertyChange(name, old, value);
	}

	public String[] getSubjectColumns() {
		String columns = store.get("subjectColumns", null);
		// The default is cloned so a caller changing the returned array cannot change
		// DEFAULT_COLUMNS.
		return columns == null ? DEFAULT_COLUMNS.clone() : columns.split(",");
	}

	public void setSubjectColumns(String[] columns) {
		String[] old = getSubjectColumns();
		// Joined with commas; getSubjectColumns splits on commas to read them back.
		store.put("subjectColumns", String.join(",", columns));
		firePropertyChange("subjectColumns", old, columns);
	}

	public AutomaticUpdate getAutomaticUpdate() {
		return get("automaticUpdate", AutomaticUpdate.class, AutomaticUpdate.CheckOnly);
	}

	public void setAutomaticUpdate(AutomaticUpdate value) {
		put("automaticUpdate", getAutomaticUpdate(), value);
	}

	public LaunchOption getLaunchOption() {
		return get("launchOption", LaunchOption.class, LaunchOption.USB);
	}

	public void setLaunchOption(LaunchOption value) {
		put("launchOption", getLaunchOption(), value);
	}

	public EnumSet<Page> getPages() {
		String names = store.get("pages", null);
		// An absent key means every page is shown.
		if (names == null)
			return EnumSet.allOf(Page.class);
		EnumSet<Page> pages = EnumSet.noneOf(Page.class);
		// Names that match no Page are dropped; a stored empty string splits to one empty name, so
		// it reads back as no pages.
		for (String name : names.split(","))
			for (Page page : Page.values())
				if (page.name().equals(name))
					pages.add(page);
		return pages;
	}

	public void setPages(EnumSet<Page> pages) {
		EnumSet<Page> old = getPages();
		StringBuilder names = new StringBuilder();
		// Each name is followed by a comma, e.g. Graphs and RawData give "Graphs,RawData,"; split
		// drops the trailing empty part, so this reads back as those two pages.
		for (Page page : pages)
			names.append(page.name()).append(',');
		store.put("pages", names.toString());
		firePropertyChange("pages", old, pages);
	}

	/**
	 * The boolean settings follow the same pattern; note the differing defaults, some true and
	 * some false.
	 */
	public boolean getUseBootCD() { return get("useBootCD", false); }
	public void setUseBootCD(boolean value) { put("useBootCD", getUseBootCD(), value); }
	public boolean getRebootLater() { return get("rebootLater", false); }
	public void setRebootLater(boolean value) { put("rebootLater", getRebootLater(), value); }
	public boolean getVerifyLaunchSettings() { return get("verifyLaunchSettings", true); }
	public void setVerifyLaunchSettings(boolean value) { put("verifyLaunchSettings", getVerifyLaunchSettings(), value); }
	public boolean getAutoTestTime() { return get("autoTestTime", true); }
	public void setAutoTestTime(boolean value) { put("autoTestTime", getAutoTestTime(), value); }
	public boolean getShowMultipleSubjects() { return get("showMultipleSubjects", true); }
	public void setShowMultipleSubjects(boolean value) { put("showMultipleSubjects", getShowMultipleSubjects(), value); }
	public boolean getEnableShowAllButton() { return get("enableShowAllButton", false); }
	public void setEnableShowAllButton(boolean value) { put("enableShowAllButton", getEnableShowAllButton(), value); }
	public boolean getUniqueIDs() { return get("uniqueIDs", false); }
	public void setUniqueIDs(boolean value) { put("uniqueIDs", getUniqueIDs(), value); }
}
