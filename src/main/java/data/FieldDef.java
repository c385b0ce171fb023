package data;

/**
 * The name of a custom subject or session field.
 */
public class FieldDef {
	private Long id;
	private String name;

	FieldDef() { }

	public FieldDef(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/**
	 * Fields are told apart by name, so a field read from a file finds the stored one.
	 */
	@Override
	public boolean equals(Object other) {
		// A field with a null name equals nothing, not even itself.
		return other instanceof FieldDef && name != null && name.equals(((FieldDef)other).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
