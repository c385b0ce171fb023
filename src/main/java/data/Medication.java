/*
 * Holds one medication entry: a name, a dosage, an interval and a challenge flag, each with a
 * getter and setter. Equality compares all four values, but the hash uses only the name, so equal
 * entries hash alike.
 */
package data;

public class Medication {
	private String name;
	private double dosage;
	private double interval;
	private boolean challenge;
	
	// Prevent default instantiation
	@SuppressWarnings("unused")
	private Medication() { }
	
	/**
	 * Each field goes through its setter, and none of the setters checks its value, so whatever is
	 * passed in is stored as given.
	 */
	public Medication(String name, double dosage, double interval, boolean challenge) {
		setName(name);
		setDosage(dosage);
		setInterval(interval);
		setChallenge(challenge);
	}
	
	public void setChallenge(boolean challenge) {
		this.challenge = challenge;
	}
	
	public boolean isChallenge() {
		return challenge;
	}
	
	public void setDosage(double dosage) {
		this.dosage = dosage;
	}
	
	public double getDosage() {
		return dosage;
	}
	
	public void setInterval(double interval) {
		this.interval = interval;
	}
	
	public double getInterval() {
		return interval;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Example: name A, dosage 5, interval 8 and challenge true give "A: 5.0 @ 8.0
		// (Challenge)"; with the flag off the suffix is dropped.
		return "" + getName() + ": " + getDosage() + " @ " + getInterval() + (isChallenge() ? " (Challenge)" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Medication)) return false;
		
		Medication m = (Medication)other;
		if (!getName().equals(m.getName())) return false;
		// Doubles are compared exactly, so intervals of 8.0 and 8.000001 make two different
		// medications.
		if (getInterval() != m.getInterval()) return false;
		if (getDosage() != m.getDosage()) return false;
		if (isChallenge() != m.isChallenge()) return false;
		
		return true;
	}

	/**
	 * Equal medications have equal names, so the name alone gives the hash.
	 */
	@Override
	public int hashCode() {
		return getName() == null ? 0 : getName().hashCode();
	}
}
