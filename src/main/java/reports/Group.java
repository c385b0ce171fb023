package reports;

/** the TOVA test is divided into seven groups for the purposes of
 * reporting: four quarters, two halves, and one for the entire test.
 */
public enum Group { Q1, Q2, Q3, Q4, H1, H2, T };
