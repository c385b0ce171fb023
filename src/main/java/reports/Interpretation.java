/*
 * Turns one test's per-section analyses and optional normative tables into report text: a validity
 * level with notes, a normality level with notes, pattern notes and a one-line summary. The
 * constructor only stores its inputs. interpret runs checkValidity, which fills the validity notes
 * and ends by calling checkEffort. Then, only if the test was not aborted and norms were given, it
 * runs checkNorms, which fills the normality and pattern notes. Both checks walk the list from
 * blocks() and compare against the norms through zscore. The getters and getSummary read whatever
 * state interpret left, so before it runs they report the VALID and NORMAL defaults.
 */
package reports;

import data.Norms;
import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import util.I18N;
import util.MeanVariance;

public class Interpretation {
    
    /**
     * Appended as the last note whenever checkValidity ends at ABORTED; it is used as plain text,
     * not passed through MessageFormat.
     */
    static final String NOTE_INVALID = I18N
		.__("Only raw data summary pages are available, "
		    + "such as the Tabulated Data, Raw Data, and "
		    + "Response Time Histogram pages. "
		    + "For more information, please see the T.O.V.A. "
		    + "Clinical Guide and the T.O.V.A. User's Guide.");
    
    /**
     * Added only when checkValidity finishes with no other note at all.
     */
    static final String NOTE_VALID = I18N
		.__("The test was completed with no interruptions or excessive "
		    + "errors, and administered at the appropriate time of day "
		    + "(6:00am - 1:00pm), matching the conditions of the "
		    + "TOVA normative studies.");
    
    
    private final TestInfo test;
    /**
     * Keyed by Group; checkEffort, checkNorms and getADHDScore also read the whole-test total
     * under Group.T, and the score needs the halves under H1 and H2.
     */
    private final Map<Group,Analysis> analysisMap;
    /**
     * Per Norms kind, an array of mean and deviation indexed by block number; when null,
     * checkNorms, the variability flag in checkEffort and getADHDScore are skipped.
     */
    private final Map<Norms,MeanVariance[]> norms;
    
    /**
     * Highest-priority level reached so far; setValidity only ever raises it.
     */
    private Validity validity = Validity.VALID;
    private final List<ValidityNote> validityNotes = new ArrayList<ValidityNote>();
    
    /**
     * Stays NORMAL unless checkNorms runs.
     */
    private Normality normality = Normality.NORMAL;
    private final List<String> normNotes = new ArrayList<String>();
    
    /**
     * Filled only by checkNorms.
     */
    private final List<String> patternNotes = new ArrayList<String>();
    
    
    /**
     * Stores the inputs without checking them; nothing is computed until interpret.
     */
    public Interpretation(TestInfo test,
			  Map<Norms,MeanVariance[]> norms,
			  Map<Group,Analysis> analysis) {
	this.test = test;
	this.norms = norms;
	this.analysisMap = analysis;
    }
    
    /**
     * The norm comparison runs only after the validity checks pass; calling this more than once
     * appends every note again.
     */
    public void interpret() {
	if (!checkValidity(this.test)) return;
	if (this.norms != null) checkNorms();
    }

    /**
     * Raises the level only when the new one has a higher priority, so CAUTION, then WARNING, then
     * CAUTION leaves WARNING.
     */
    private void setValidity(Validity v) {
	if (this.validity == null
	    || this.validity.priority < v.priority) {
	    this.validity = v;
	}
    }

    /**
     * Each note both records its text and raises the overall level, so the list keeps the order of
     * the checks while the level is their maximum.
     */
    private void addValidityNote(Validity v, String m) {
	setValidity(v);
	this.validityNotes.add(new ValidityNote(v, m));
    }

    /**
     * Builds a comma list of block names: null plus "Q1" gives "Q1", then adding "Q3" gives "Q1,
     * Q3". Callers test for a comma to choose singular or plural wording.
     */
    private static String addQ(String qs, String q) {
	if (qs == null) return q;
	else return qs + ", " + q;
    }

    /**
     * Whether the test matches a normative study and has at least half a
     * section of responses without errors or interrupts.
     */
    public static boolean isUsable(TestInfo test) {
	// Format 1 needs an age of at least 5.5; any other format is rejected unless it is format 6
	// with a visual test on a subject under 5.5.
	if (test.getFormat() == 1) {
	    if (test.getAge() < 5.5) return false;
	} else {
	    if (test.getFormat() != 6) return false;
	    if (test.getAge() >= 5.5) return false;
	    if (!test.isVisual()) return false;
	}
	// Only this one timing setup has norms; any other interval or on/off time falls through to
	// false.
	if (test.getIsi() == 2000
	    && test.getOnTime() == 200
	    && test.getOffTime() == 300) {
	    List<Response> responses = test.getResponses();
	    // Counts down from half a section: with a section size of 100 it returns true on the 50th
	    // response that is neither an error nor an interrupt, and false if the list runs out
	    // first.
	    int halfBlock = TestPattern.getForTest(test).sectionSize() / 2;
	    for (Response r : responses) {
		if (r.isError() || r.isInterrupt()) continue;
		if (--halfBlock == 0) return true;
	    }
	    return false;
	}
	return false;
    }

    /**
     * The {0} placeholders in these notes are filled by MessageFormat in checkValidity.
     */
    static final String NOTE_INVALID_FORMAT
	= I18N.__("Test format {0} was used, which currently "
		  + "has no matching normative study.");

    static final String NOTE_INVALID_ISI
	= I18N.__("An inter-stimulus interval of {0} ms was used, "
		  + "which currently has no matching normative study.");

    static final String NOTE_INVALID_ONTIME
	= I18N.__("A stimulus on time of {0} ms was used, "
		  + "which currently has no matching normative study.");

    static final String NOTE_INVALID_OFFTIME
	= I18N.__("A stimulus off time of {0} ms was used, "
		  + "which currently has no matching normative study.");

    static final String NOTE_INVALID_FORMAT_YOUNG
	= I18N.__("There is currently no matching normative study using "
		  + "Test Format 1 (standard 21.6 minute test format) "
		  + "on subjects less than 5.5 years old.");

    static final String NOTE_INVALID_FORMAT_OLD
	= I18N.__("There is currently no matching normative study using "
		  + "Test Format 6 (11 minute test format) "
		  + "on subjects aged 5.5 years or older.");

    static final String NOTE_INVALID_FORMAT_AUDIO
	= I18N.__("There is currently no matching normative study using "
		  + "Test Format 6 (11 minute test format) "
		  + "with the T.O.V.A.-A. auditory test.");

    static final String NOTE_INVALID_NONE_USABLE
	= I18N.__("There was a lack of usable test data "
		  + "(only {0} usable trials out of {1}).");

    static final String REASON_INTERRUPT
	= I18N.__("a user interrupt");

    static final String REASON_ERROR
	= I18N.__("a hardware error");

    static final String NOTE_CAUTION_STOPPED
	= I18N.__("This test was stopped in quarter {0} because of {1}.  "
		  + "Although the data prior to the interruption are valid, "
		  + "the partial data in {0} must be interpreted "
		  + "with caution.");

    /**
     * The choice argument is 1 or 2: 1 leaves "quarter", 2 gives "quarters".
     */
    static final String NOTE_CAUTION_INTERRUPTED
	= I18N.__("This test was interrupted in quarter{0,choice,1#|2#s} {1} "
		  + "because of {2}.  "
		  + "Although the data prior to the interruption are valid, "
		  + "all data after the interruption in {1} must be interpreted "
		  + "with caution.");

    /**
     * {0,time,short} expects a Date; checkValidity passes the test start as one.
     */
    static final String NOTE_CAUTION_TIME
	= I18N.__("This TOVA was administered at {0,time,short}, "
		  + "which does not conform to the conditions of the TOVA "
		  + "normative studies. Given the sensitivity of the TOVA, "
		  + "diurnal effects may have impacted performance. Since "
		  + "the TOVA normative studies were conducted between 6:00am "
		  + "and 1:00pm, we recommend readminstering the TOVA during "
		  + "these hours. If this is not feasible, future TOVA "
		  + "administrations for this subject should be performed "
		  + "during the same general time period as this test.");

    static final String NOTE_WARN_CORRECT
	= I18N.__("There are less than 25% correct responses in "
		  + "quarter{0,choice,1#|2#s} {1}. This is an unusual pattern of "
		  + "performance, which will unpredictably affect the calculation "
		  + "of the standard scores.");

    static final String NOTE_WARN_ANTICIPATORY
	= I18N.__("There are more than 10% anticpatory errors in "
		  + "quarter{0,choice,1#|2#s} {1}. This unusually high number of "
		  + "anticipatory errors will impact the standard scores for "
		  + "omissions and commissions.");

    /**
     * checkEffort adds these notes, the last at WARNING and the other two at CAUTION.
     */
    static String NOTE_EFFORT_CONFUSION
	= I18N.__("This subject's pattern performance is unusual, "
		  + "and may reflect either 1. some effort to exaggerate symptoms, "
		  + "2. affective instability, or 3. disorganization or confusion "
		  + "during the test.");

    static String NOTE_EFFORT_EXAGGERATED
	= I18N.__("This subject's pattern of performance is very unusual. "
		  + "If the potential exists for secondary gain, "
		  + "a deliberate effort to exaggerate symptoms "
		  + "should be considered.");

    static String NOTE_EFFORT_DELIBERATE
	= I18N.__("This subject's pattern of performance is not seen in normal "
		  + "or clinical samples. If the potential exists for secondary gain, "
		  + "a deliberate effort to exaggerate symptoms must be considered.");

    /**
     * Returns the quarter analyses Q1 to Q4 in order, skipping any the map lacks. Only when none
     * exists does it fall back to H1 and H2, adding whatever get returns for them, which is null
     * for a missing key. The list index is the block number used for names and norm columns.
     */
    private List<Analysis> blocks() {
	List<Analysis> a = new ArrayList<Analysis>();
	if (analysisMap.containsKey(Group.Q1)) a.add(analysisMap.get(Group.Q1));
	if (analysisMap.containsKey(Group.Q2)) a.add(analysisMap.get(Group.Q2));
	if (analysisMap.containsKey(Group.Q3)) a.add(analysisMap.get(Group.Q3));
	if (analysisMap.containsKey(Group.Q4)) a.add(analysisMap.get(Group.Q4));
	if (a.isEmpty()) {
	    a.add(analysisMap.get(Group.H1));
	    a.add(analysisMap.get(Group.H2));
	}
	return a;
    }

    

    /**
     * Checks setup, age and format, then the data quality of each block. Returns false only when
     * the level reaches ABORTED. Each failed setup check adds its own ABORTED note, so several can
     * appear together.
     */
    boolean checkValidity(TestInfo test) {
	String qname = "Q";
	// Block names use "H" for the halves of format 6 and "Q" otherwise.
	if (test.getFormat() == 6) qname = "H";
	else if (test.getFormat() != 1) {
	    addValidityNote(Validity.ABORTED,
			    MessageFormat.format(NOTE_INVALID_FORMAT,
						 test.getFormat()));
	}
	if (test.getIsi() != 2000) {
	    addValidityNote(Validity.ABORTED,
			    MessageFormat.format(NOTE_INVALID_ISI,
						 test.getIsi()));
	}
	if (test.getOnTime() != 200) {
	    addValidityNote(Validity.ABORTED,
			    MessageFormat.format(NOTE_INVALID_ONTIME,
						 test.getOnTime()));
	}
	if (test.getOffTime() != 300) {
	    addValidityNote(Validity.ABORTED,
			    MessageFormat.format(NOTE_INVALID_OFFTIME,
						 test.getOffTime()));
	}
	if (test.getFormat() == 1
	    && test.getAge() < 5.5) {
	    addValidityNote(Validity.ABORTED, NOTE_INVALID_FORMAT_YOUNG);
	}
	if (test.getFormat() == 6
	    && test.getAge() >= 5.5) {
	    addValidityNote(Validity.ABORTED, NOTE_INVALID_FORMAT_OLD);
	}
	if (test.getFormat() == 6
	    && !test.isVisual()) {
	    addValidityNote(Validity.ABORTED, NOTE_INVALID_FORMAT_AUDIO);
	}
	TestPattern pattern = TestPattern.getForTest(test);
	int quarters = pattern.sections();
	List<Analysis> analysis = blocks();
	// Only blocks that both the pattern defines and the map holds are examined; 4 sections with
	// only 2 analyses gives 2.
	int end = Math.min(quarters, analysis.size());
	int usableIsis = 0;
	int usableQs = 0;
	boolean missingData = false;
	String badQs = null;
	String badCRs = null;
	String badANTs = null;
	String reason = null;
	for (int q = 0; q < end; q++) {
	    Analysis block = analysis.get(q);
	    int numIsis = block.getTarget() + block.getNontarget();
	    // A block holding more trials than a section is skipped entirely: it adds no usable trials
	    // and raises no flags.
	    if (numIsis > pattern.sectionSize()) continue;
	    // reason keeps the last cause set, so a hardware error overrides an interrupt in the same
	    // block, and a later block's cause overrides an earlier one.
	    if (block.getInterrupt() > 0) {
		reason = REASON_INTERRUPT;
		badQs = addQ(badQs, "" + qname + (q+1));
	    }
	    if (block.getError() > 0) {
		reason = REASON_ERROR;
		badQs = addQ(badQs, "" + qname + (q+1));
	    }
	    usableIsis += numIsis;
	    // Any examined block shorter than a full section marks the test as cut short for the
	    // choice of note below.
	    if (numIsis != pattern.sectionSize()) missingData = true;
	    // Only blocks with at least half a section count as usable and get the rate checks.
	    if (numIsis >= pattern.sectionSize()/2) {
		usableQs++;
		// Truncating percentage in long arithmetic: 9 correct responses out of 40 targets gives
		// 900 / 40 = 22, below 25, so the block is listed.
		if (100l * block.getCorrectResponse().getResponseCount()
		    / block.getTarget() < 25) {
		    badCRs = addQ(badCRs, "" + qname + (q+1));
		}
		// Integer percentage of anticipatory responses over all trials: 11 of 100 gives 11, above
		// 10, so the block is listed; exactly 10 is not.
		if (100 * (block.getAnticipatoryTarget()
			   + block.getAnticipatoryNontarget())
		    / (block.getTarget() + block.getNontarget()) > 10) {
		    badANTs = addQ(badANTs, "" + qname + (q+1));
		}
	    }
	}
	// With no usable block, the note reports the trial count from the non-oversized blocks against
	// the pattern's total size.
	if (usableQs == 0) {
	    addValidityNote(Validity.ABORTED,
			    MessageFormat.format(NOTE_INVALID_NONE_USABLE,
						 usableIsis, pattern.size()));
	}

	// Returning here skips the time, rate and effort checks, and interpret then skips checkNorms.
	if (validity == Validity.ABORTED) {
	    addValidityNote(Validity.ABORTED, NOTE_INVALID);
	    return false;
	}

	if (reason != null && badQs != null) {
	    // If every section was examined and each was full, the test ran on after the interruption;
	    // otherwise it is treated as stopped. The second argument, 2 when the list holds a comma,
	    // picks the plural wording.
	    if (end >= quarters && !missingData) {
		addValidityNote
		    (Validity.CAUTION,
		     MessageFormat.format
		     (NOTE_CAUTION_INTERRUPTED, badQs.contains(",") ? 2 : 1,
		      badQs, reason));
	    } else {
		addValidityNote
		    (Validity.CAUTION,
		     MessageFormat.format
		     (NOTE_CAUTION_STOPPED, badQs, reason));
	    }
	}

	// Any hour from 6 through 12 passes, so a start at 12:45 still counts as on time.
	int hour = test.getDate().get(Calendar.HOUR_OF_DAY);
	// The start is passed as a Date so the note prints it in the short locale time format.
	if (hour < 6 || hour >= 13) {
	    addValidityNote(Validity.CAUTION,
			    MessageFormat.format(NOTE_CAUTION_TIME,
						 test.getDate().getTime()));
	}

	// Rate warnings raise the level to WARNING, above any CAUTION from interrupts or time of day.
	if (badCRs != null) {
	    addValidityNote(Validity.WARNING,
			    MessageFormat.format(NOTE_WARN_CORRECT,
						 badCRs.contains(",") ? 2 : 1,
						 badCRs));
	}

	if (badANTs != null) {
	    addValidityNote(Validity.WARNING,
			    MessageFormat.format(NOTE_WARN_ANTICIPATORY,
						 badANTs.contains(",") ? 2 : 1,
						 badANTs));
	}

	// Runs after the rate checks, so its notes follow theirs in the list.
	checkEffort();

	// Adding the VALID note cannot change the level, because VALID has the lowest priority.
	if (validityNotes.isEmpty()) {
	    addValidityNote(Validity.VALID, NOTE_VALID);
	}

	return true;
    }

    /**
     * Needs at least three analyses and reads Group.T as the whole-test total; with fewer analyses
     * it adds nothing.
     */
    private void checkEffort() {
	if (analysisMap.size() < 3) return;
	Analysis total = analysisMap.get(Group.T);
	boolean excessiveOmissions = total.getOmission() > 6;
	// The flag is set only when the total's variability is more than 4 deviations past its norm.
	boolean excessiveVariance = norms != null
	    && zscore(total, test.getFormat() == 1 ? 6 : 2, Norms.VARIANCE) < -4.0;
	// Commissions count as slow when there are more than 3 and their mean time is no faster than
	// the correct-response mean. Responses after a commission count as fast when there are more
	// than 3 and their mean is no slower.
	boolean slowCommission = total.getCommissionTimes().getResponseCount() > 3
	    && total.getCommissionTimes().getMean() >= total.getCorrectResponse().getMean();
	boolean fastPostCommission = total.getPostCommission().getResponseCount() > 3
	    && total.getPostCommission().getMean() <= total.getCorrectResponse().getMean();
	// This confusion note needs neither an age limit nor norms.
	if (slowCommission && fastPostCommission) {
	    addValidityNote(Validity.CAUTION, NOTE_EFFORT_CONFUSION);
	}
	// The exaggeration note needs an age over 17, more than 6 omissions and the excess
	// variability. If the confusion pattern also holds, a WARNING note follows it.
	if (test.getAge() > 17
	    && excessiveOmissions && excessiveVariance) {
	    addValidityNote(Validity.CAUTION, NOTE_EFFORT_EXAGGERATED);
	    if (slowCommission && fastPostCommission) {
		addValidityNote(Validity.WARNING, NOTE_EFFORT_DELIBERATE);
	    }
	}
    }

    /**
     * Looks up the norm for this block number and kind, and converts the block's raw value to a
     * score where lower is worse. For time, variability, commission percentage and omission
     * percentage a higher raw value is worse, so the sign is flipped. A norm mean of 400 with
     * deviation 50 and a raw 500 gives (400 - 500) / 50 = -2.0. D-prime returns early with the
     * usual sign, since higher is better.
     */
    private double zscore(Analysis analysis, int block, Norms type) {
	MeanVariance norm = norms.get(type)[block];
	double raw = 0;
	switch(type) {
	case RESPONSE:
	    raw = analysis.getCorrectResponse().getMean();
	    break;
	case VARIANCE:
	    raw = analysis.getCorrectResponse().getStddev();
	    break;
	case COMMISSION:
	    // Commissions are taken as a percentage of nontarget trials, and omissions below as a
	    // percentage of targets.
	    raw = 100.0 * analysis.getCommissionTimes().getResponseCount()
		/ analysis.getNontarget();
	    break;
	case OMISSION:
	    raw = 100.0 * analysis.getOmission()
		/ analysis.getTarget();
	    break;
	case DPRIME:
	    raw = analysis.getDPrime();
	    return (raw - norm.getMean()) / norm.getStddev();
	}
	return (norm.getMean() - raw) / norm.getStddev();
    }

    /**
     * Thresholds on zscore: at or below -1.333 is abnormal, above that up to -1.0 is borderline,
     * above -1.0 is normal. They are public and mutable, and checkNorms reads them on every call.
     */
    public double Z_ABNORMAL = -1.333;
    public double Z_BORDERLINE = -1.0;

    /**
     * Joins the borderline and abnormal lists: "Q1" and "Q3, Q4" give "borderline in Q1 and
     * abnormal in Q3, Q4". Returns null when both are null, so callers skip the sentence.
     */
    private String normalityPhrase(String borderlineQs, String abnormalQs) {
	String phrase = "";
	if (borderlineQs == null && abnormalQs == null) return null;
	if (borderlineQs != null) {
	    phrase = "borderline in " + borderlineQs;
	    if (abnormalQs != null) {
		phrase += " and ";
	    }
	}
	if (abnormalQs != null) {
	    phrase += "abnormal in " + abnormalQs;
	}
	return phrase;
    }

    /**
     * Indexed by the abnormal-block bitmask from checkNorms, where bit 0 is the first block and
     * bit 3 the fourth, so 16 slots cover every mask. Index 5 is binary 0101, the first and third
     * blocks. Unset slots stay null and produce no note.
     */
    static final String[] quarterPatterns = new String[16];
    static {
	quarterPatterns[1] =
	    I18N.__("Only Quarter 1 is not within normal limits. In some cases, "
		    + "this represents difficulty adjusting to test conditions "
		    + "and may not be indicative of an attention problem.");

	quarterPatterns[2] =
	    I18N.__("Only Quarter 2 is not within normal limits. This may "
		    + "represent difficulty maintaining performance during "
		    + "conditions of low arousal.");

	quarterPatterns[3] =
	    I18N.__("Only Half 1 (infrequent stimuli) is not within normal "
		    + "limits and may represent poor task performance under "
		    + "conditions of low arousal.");

	quarterPatterns[4] =
	    I18N.__("Only Quarter 3 is not within normal limits. This may "
		    + "represent difficulty adapting to changing task "
		    + "conditions.");

	quarterPatterns[5] =
	    I18N.__("Only Quarter 1 and Quarter 3 are not within normal limits "
		    + "and may represent poor task performance under both low "
		    + "and high arousal novel conditions.");

	quarterPatterns[8] =
	    I18N.__("Only Quarter 4 is not within normal limits. "
		    + "This may represent difficulty maintaining performance "
		    + "during conditions of high arousal, or, a general decline "
		    + "in performance after 15 minutes of a task.");

	quarterPatterns[10] =
	    I18N.__("Only Quarter 2 and Quarter 4 are not within normal limits "
		    + "and may represent a general decline in performance after "
		    + "about 5 minutes of a task under both low and high arousal "
		    + "conditions.");

	quarterPatterns[11] =
	    I18N.__("Only Quarter 3 is within normal limits. This may "
		    + "represent poor adaptation under conditions of low "
		    + "arousal and a positive but only brief (about 5 minutes) "
		    + "response to increased arousal.");

	quarterPatterns[12] =
	    I18N.__("Only Half 2 (frequent stimuli) is not within normal "
		    + "limits and may represent poor task performance under "
		    + "conditions of high arousal.");

	quarterPatterns[13] =
	    I18N.__("Only Quarter 2 is within normal limits. This may "
		    + "represent slow adaptation under conditions of low arousal "
		    + "with decline in performance under conditions of high arousal.");

	quarterPatterns[14] =
	    I18N.__("Only Quarter 1 is within normal limits. This may "
		    + "represent a limited span of attention (i.e., about 5 minutes) "
		    + "regardless of arousal condition.");
    }

    static String NOTE_ABNORMAL
	= I18N.__("The overall performance was not within normal limits.");

    static String NOTE_BORDERLINE
	= I18N.__("The overall performance was borderline.");

    static String NOTE_NORMAL
	= I18N.__("The overall performance was normal.");

    static String NOTE_NORMAL2
	= I18N.__("NOTE: While this finding does not suggest an attention "
		  + "disorder, the clinician must take into account factors "
		  + "that may produce a false negative result, including "
		  + "use of psychostimulant(s) such as caffeine and nicotine "
		  + "or unusually strong motivation.");

    static String NOTE_NORMAL2_VISUAL
	= I18N.__(" Since some attention problems may be primarily auditory, "
		  + "consider administering a T.O.V.A.-A. (auditory) "
		  + "test.)");

    /**
     * The doubled quote is MessageFormat escaping and prints one apostrophe. The notes that begin
     * with a space are joined into one paragraph by checkNorms.
     */
    static String NOTE_INCONSISTENT
	= I18N.__(" Inconsistency (response time variability) was {0}. "
		  + "This finding is important, since inconsistency is the "
		  + "TOVA''s most sensitive measure.");

    static String NOTE_RESPONSE_TIME
	= I18N.__(" Response time was {0}.");

    static String NOTE_IMPULSIVITY
	= I18N.__(" Impulsivity (commission errors) was {0}.");

    static String NOTE_INATTENTION
	= I18N.__(" Inattention (omission errors) was {0}.");

    static String NOTE_MULTIPLE
	= I18N.__(" There were an unusually high number of multiple responses "
		  + "made in {0}. Although this may simply represent an idiosynchratic "
		  + "response set, it might be caused by an underlying neurological "
		  + "condition and may warrant further investigation.");

    static String NOTE_ADULT_ERRORS
	= I18N.__("Caution: In the TOVA normative sample, teenagers and adults made "
		  + "few or no omission and commission errors. Thus, only a few "
		  + "errors may result in a significantly low standard score. "
		  + "However, these few errors may not be clinically significant. "
		  + "The clinician should review the actual number of errors "
		  + "(see the Comparison to the Normative Sample page) "
		  + "and interpret these results cautiously.");

    static String NOTE_DISTRACTION
	= I18N.__("Only one quarter in this test was not within normal limits. "
		  + "This may represent the consequence of an external distraction. "
		  + "The examiner should note the occurrence of significant "
		  + "distractions during TOVA administration.");

    static String NOTE_QUICK
	= I18N.__("In {0} impulsivity (commission errors) were high and the "
		  + "response time was fast. The subject may have adopted "
		  + "a response strategy that emphasized responding as quickly "
		  + "as possible, resulting in high commission errors. "
		  + "Consider retesting after instructing the subject to "
		  + "equally balance speed and accuracy.");

    static String NOTE_SAFE
	= I18N.__("In {0} impulsivity (commission errors) were low and the "
		  + "response time was slow. The subject may have adopted "
		  + "a cautious response strategy to minimize errors, resulting "
		  + "in a slow Response Time. Consider retesting after "
		  + "instructing the subject to equally balance accuracy "
		  + "and speed.");

    static String NOTE_SLUGGISH
	= I18N.__("The response time for all four quarters was slower "
		  + "than average. This may represent depression, sluggish "
		  + "cognitive tempo, or an excessively cautious approach to "
		  + "taking the test.");

    /**
     * The choice format gives "was 1 episode" for 1 and "were n episodes" for 2 or more.
     */
    static String NOTE_OMISSION_BLOCKS
	= I18N.__("There {0,choice,1#was 1 episode|2#were {0} "
		  + "episodes} where three or more omission errors occurred "
		  + "in a row. Assuming compliance with test instructions, "
		  + "this may represent "
		  + "1. falling sleep (e.g., narcolepsy), "
		  + "2. the occurrence of seizures, "
		  + "3. a significant external distraction, "
		  + "or 4. severe distractibility.");

    static String NOTE_NO_PATTERNS
	= I18N.__("There were no discernible response patterns "
		  + "in this T.O.V.A. test.");

    /**
     * Runs only for format 1 (four quarters) or format 6 (two halves) and returns silently for any
     * other. For each block it rates variability, response time, commissions and omissions against
     * the norms and collects block names per rating. It also builds a bitmask of blocks that are
     * off. Afterwards it sets the normality level and turns the lists and mask into notes.
     */
    void checkNorms() {
	int quarterCount;
	String qname;
	if (test.getFormat() == 1) {
	    quarterCount = 4;
	    qname = "Q";
	} else if (test.getFormat() == 6) {
	    quarterCount = 2;
	    qname = "H";
	} else return;
	// Under 12.5, the commission and omission ratings also count toward the abnormal-block mask.
	boolean child = test.getAge() < 12.5;
	String bVs = null, aVs = null;
	String bRTs = null, aRTs = null;
	String bCs = null, aCs = null;
	String bOs = null, aOs = null;
	String mQs = null;
	String quickQs = null;
	String safeQs = null;
	int abnormalQuarters = 0;
	int slowQuarters = 0;
	List<Analysis> analysis = blocks();
	int end = Math.min(quarterCount, analysis.size());
	// qmask doubles on each pass, giving 1, 2, 4 and 8 for the first to fourth block.
	for (int q = 0, qmask = 1; q < end; q++, qmask<<=1) {
	    Analysis block = analysis.get(q);
	    boolean vNorm = false,
		rNorm = false,
		cNorm = false,
		oNorm = false,
		rFast = false,
		cSafe = false;
	    double z = zscore(block, q, Norms.VARIANCE);
	    if (z <= Z_ABNORMAL) {
		aVs = addQ(aVs, "" + qname + (q+1));
	    } else if (z <= Z_BORDERLINE) {
		bVs = addQ(bVs, "" + qname + (q+1));
	    } else {
		vNorm = true;
	    }
	    z = zscore(block, q, Norms.RESPONSE);
	    if (z <= Z_ABNORMAL) {
		aRTs = addQ(aRTs, "" + qname + (q+1));
	    } else if (z <= Z_BORDERLINE) {
		bRTs = addQ(bRTs, "" + qname + (q+1));
	    } else {
		rNorm = true;
		// A normal response time with z of at least 1 is faster than the norm by a full deviation.
		if (z >= 1) rFast = true;
	    }
	    z = zscore(block, q, Norms.COMMISSION);
	    if (z <= Z_ABNORMAL) {
		aCs = addQ(aCs, "" + qname + (q+1));
	    } else if (z <= Z_BORDERLINE) {
		bCs = addQ(bCs, "" + qname + (q+1));
	    } else {
		cNorm = true;
		// Commissions with z of at least 1 are fewer than the norm by a full deviation.
		if (z >= 1) cSafe = true;
	    }
	    z = zscore(block, q, Norms.OMISSION);
	    if (z <= Z_ABNORMAL) {
		aOs = addQ(aOs, "" + qname + (q+1));
	    } else if (z <= Z_BORDERLINE) {
		bOs = addQ(bOs, "" + qname + (q+1));
	    } else {
		oNorm = true;
	    }

	    // Multiple responses are taken as a truncated percentage of targets. A value above 10
	    // flags the block; an empty block (0/0) is not flagged.
	    if ((int)(100.0 * block.getMultiple() / block.getTarget()) > 10) {
		mQs = addQ(mQs, "" + qname + (q+1));
	    }

	    /*
	      1 Quarter 1 is not within normal limits. In some cases, this
	      represents difficulty adjusting to test conditions and may not be
	      indicative of an attention problem.

	      2 Quarter 2 is not within normal limits. This may represent
	      difficulty maintaining performance during conditions of low arousal.

	      3 Half 1 (infrequent stimuli) is not within normal limits and may
	      represent poor task performance under conditions of low arousal.

	      4 Quarter 3 is not within normal limits. This may represent difficulty
	      adapting to changing task conditions.

	      5 Quarter 1 and Quarter 3 are not within normal limits and may
	      represent poor task performance under both low and high arousal
	      novel conditions.

	      8 Quarter 4 is not within normal limits. This may represent
	      difficulty maintaining performance during conditions of high arousal,
	      or, a general decline in performance after 15 minutes of a task.

	      10 Quarter 2 and Quarter 4 are not within normal limits and may
	      represent a general decline in performance after about 5 minutes of
	      a task under both low and high arousal conditions.

	      11 Quarter 3 is within normal limits. This may represent poor
	      adaptation under conditions of low arousal and a positive but only
	      brief (about 5 minutes) response to increased arousal.

	      12 Half 2 (frequent stimuli) is not within normal limits and may
	      represent poor task performance under conditions of high arousal.

	      13 Quarter 2 is within normal limits. This may represent slow
	      adaptation under conditions of low arousal with decline in
	      performance under conditions of high arousal.

	      14 Quarter 1 is within normal limits. This may represent a limited
	      span of attention (i.e., about 5 minutes) regardless of arousal
	      condition.
	    */

	    if (!vNorm || !rNorm) {
		// At every age, a block is off when its variability or response time is not normal.
		abnormalQuarters |= qmask;
	    }
	    if (child) {
		if (!cNorm || !oNorm) {
		    abnormalQuarters |= qmask;
		}
	    }

	    // A quick strategy is fast responses with commissions not normal; the cautious strategy
	    // below is few commissions with response time not normal.
	    if (rFast && !cNorm) {
		quickQs = addQ(quickQs, "" + qname + (q+1));
	    }
	    if (cSafe && !rNorm) {
		safeQs = addQ(safeQs, "" + qname + (q+1));
	    }
	    // A slow quarter is one where only response time is off. The sluggish note needs four of
	    // them, which a two-half test cannot reach.
	    if (!rNorm && vNorm && cNorm && oNorm) {
		slowQuarters++;
	    }
	}

	// Any abnormal rating makes the whole test ABNORMAL. With no abnormal and no borderline rating
	// it is NORMAL and gets a second note, extended with the auditory suggestion for visual tests.
	// Otherwise it is BORDERLINE.
	if (aVs != null || aRTs != null || aCs != null || aOs != null) {
	    normality = Normality.ABNORMAL;
	    normNotes.add(NOTE_ABNORMAL);
	} else if (bVs == null && bRTs == null && bCs == null && bOs == null) {
	    normality = Normality.NORMAL;
	    normNotes.add(NOTE_NORMAL);
	    normNotes.add(NOTE_NORMAL2 + (test.isVisual() ? NOTE_NORMAL2_VISUAL : ""));
	} else {
	    normality = Normality.BORDERLINE;
	    normNotes.add(NOTE_BORDERLINE);
	}

	// Each sentence added here starts with a space, and they are concatenated into a single note
	// that is added only if at least one applies.
	String para = "";
	String phrase;
	phrase = normalityPhrase(bVs, aVs);
	if (phrase != null) {
	    para += MessageFormat.format(NOTE_INCONSISTENT, phrase);
	}
	phrase = normalityPhrase(bRTs, aRTs);
	if (phrase != null) {
	    para += MessageFormat.format(NOTE_RESPONSE_TIME, phrase);
	}
	phrase = normalityPhrase(bCs, aCs);
	if (phrase != null) {
	    para += MessageFormat.format(NOTE_IMPULSIVITY, phrase);
	}
	phrase = normalityPhrase(bOs, aOs);
	if (phrase != null) {
	    para += MessageFormat.format(NOTE_INATTENTION, phrase);
	}
	if (mQs != null) {
	    para += MessageFormat.format(NOTE_MULTIPLE, mQs);
	}
	if (para.length() > 0) {
	    normNotes.add(para);
	}

	Analysis total = analysisMap.get(Group.T);
	// For subjects 12.5 or older, an abnormal commission or omission rating backed by fewer than 5
	// such errors in the whole test adds the adult-errors caution.
	if (!child
	    && ((aCs != null
		 && total.getCommissionTimes().getResponseCount() < 5)
		|| (aOs != null
		    && total.getOmission() < 5))) {
	    normNotes.add(NOTE_ADULT_ERRORS);
	}

	if (quarterPatterns[abnormalQuarters] != null) {
	    patternNotes.add(quarterPatterns[abnormalQuarters]);
	}
	// These masks have exactly one bit set, meaning a single block was off.
	if (abnormalQuarters == 1
	    || abnormalQuarters == 2
	    || abnormalQuarters == 4
	    || abnormalQuarters == 8) {
	    patternNotes.add(NOTE_DISTRACTION);
	}
	if (quickQs != null) {
	    patternNotes.add(MessageFormat.format(NOTE_QUICK, quickQs));
	}
	// The exact string comparison drops this note when all four quarters are listed in order.
	if (safeQs != null && !safeQs.equals("Q1, Q2, Q3, Q4")) {
	    patternNotes.add(MessageFormat.format(NOTE_SAFE, safeQs));
	}
	if (slowQuarters == 4) {
	    patternNotes.add(NOTE_SLUGGISH);
	}

	// Runs of omissions come from the whole-test total, not from the blocks.
	int ob = total.getOmissionBlocks();
	if (ob > 0) {
	    patternNotes.add(MessageFormat.format(NOTE_OMISSION_BLOCKS, ob));
	}

	// Ensures at least one pattern note exists once checkNorms has run.
	if (patternNotes.isEmpty()) {
	    patternNotes.add(NOTE_NO_PATTERNS);
	}
    }

    /**
     * True only when no note raised the level above VALID.
     */
    public boolean isValid() {
	if (validity == Validity.VALID) return true; else return false;
    }

    public String getValidity() {
	return validity.name;
    }

    public String getValidityColor() {
	return validity.color;
    }

    /**
     * Returns the list this object appends to, not a copy.
     */
    public List<ValidityNote> getValidityNotes() {
	return validityNotes;
    }

    public boolean isNormal() {
	if (normality == Normality.NORMAL) return true; else return false;
    }

    public String getNormal() {
	return normality.name;
    }

    public String getNormalColor() {
	return normality.color;
    }

    public List<String> getNormNotes() {
	return normNotes;
    }

    /**
     * Sums three scores: first-half response time, second-half d-prime and whole-test variability.
     * They come from norm columns base to base+2, where base is 4 for format 1 and 0 otherwise.
     * Returns 0 without norms or without either half.
     */
    public double getADHDScore() {
	int base = test.getFormat() == 1 ? 4 : 0;
	if (norms != null
	    && analysisMap.containsKey(Group.H1)
	    && analysisMap.containsKey(Group.H2)) {
	    return zscore(analysisMap.get(Group.H1), base+0, Norms.RESPONSE)
		+ zscore(analysisMap.get(Group.H2), base+1, Norms.DPRIME)
		+ zscore(analysisMap.get(Group.T), base+2, Norms.VARIANCE);
	} else {
	    return 0;
	}
    }

    /**
     * Scores below -1.8 match: -0.5 + -0.8 + -0.7 = -2.0 matches, while the 0 returned without
     * data never does.
     */
    public boolean matchesADHD() {
	if (getADHDScore() < -1.8) return true;
	else return false;
    }

    public List<String> getPatternNotes() {
	return patternNotes;
    }

    static final String SUMMARY_NORMAL
	= I18N.__("The results of this TOVA test are valid and within normal limits.");

    static final String SUMMARY_ADHD
	= I18N.__("The results of this TOVA test are valid and not within normal limits, and are suggestive of an attention problem including ADHD.");

    static final String SUMMARY_ABNORMAL
	= I18N.__("The results of this TOVA test are valid and not within normal limits, and are suggestive of an attention problem.");

    static final String SUMMARY_CAUTION_NORMAL
	= I18N.__("The results of this TOVA test are within normal limits, but must be interpreted with caution (see Test and Response Validity below).");

    static final String SUMMARY_CAUTION_ADHD
	= I18N.__("The results of this TOVA test are not within normal limits and are suggestive of an attention problem including ADHD, but must be interpreted with caution (see Test and Response Validity below).");

    static final String SUMMARY_CAUTION
	= I18N.__("The results of this TOVA test are not within normal limits and are suggestive of an attention problem, but must be interpreted with caution (see Test and Response Validity below).");

    static final String SUMMARY_WARNING_NORMAL
	= I18N.__("While the results of this TOVA test are within normal limits, the overall validity of this test is in question (see Test and Response Validity below).");

    static final String SUMMARY_WARNING_ADHD
	= I18N.__("While the results of this TOVA test are not within normal limits, the overall validity of this test is in question (see Test and Response Validity below).");

    static final String SUMMARY_INVALID
	= I18N.__("The results of this TOVA test are not valid and cannot be interpreted (see Test and Response Validity below).");

    /**
     * Chooses the sentence from the validity level and the normality. It returns null for a VALID
     * normal result that matches the score, and for a WARNING normal result that matches. ABORTED
     * falls to the default.
     */
    public String getSummary() {
	switch(validity) {
	case VALID:
	    if (isNormal()) {
		return matchesADHD() ? null : SUMMARY_NORMAL;
	    } else {
		return matchesADHD() ? SUMMARY_ADHD : SUMMARY_ABNORMAL;
	    }
	case CAUTION:
	    if (isNormal() && !matchesADHD()) return SUMMARY_CAUTION_NORMAL;
	    if (!isNormal() && matchesADHD()) return SUMMARY_CAUTION_ADHD;
	    return SUMMARY_CAUTION;
	case WARNING:
	    if (isNormal() && !matchesADHD()) return SUMMARY_WARNING_NORMAL;
	    if (isNormal() && matchesADHD()) return null;
	    return SUMMARY_WARNING_ADHD;
	default:
	    return SUMMARY_INVALID;
	}
    }

    /**
     * Pairs a note's text with the level it was added at, so each note can be shown at its own
     * level.
     */
    public static class ValidityNote {
	public final Validity validity;
	public final String note;

	public ValidityNote(Validity validity, String note) {
	    this.validity = validity;
	    this.note = note;
	}
    }

    /**
     * priority orders the levels for setValidity; lead holds prefix text only for CAUTION and
     * WARNING.
     */
    public static enum Validity {
	VALID(0, I18N.__("Valid"), "green", null),
	CAUTION(1, I18N.__("Caution"), "orange", I18N.__("CAUTION: ")),
	WARNING(2, I18N.__("Warning"), "red", I18N.__("WARNING: ")),
	ABORTED(3, I18N.__("Aborted"), "red", null);

	public final int priority;
	public final String name;
	public final String color;
	public final String lead;
	
	Validity(int priority, String name, String color, String lead) {
	    this.priority = priority;
	    this.name = name;
	    this.color = color;
	    this.lead = lead;
	}

    }

    /**
     * Level set by checkNorms, with the display name and colour that getNormal and getNormalColor
     * return.
     */
    public static enum Normality {
	NORMAL(0, I18N.__("Normal"), "green"),
	BORDERLINE(1, I18N.__("Borderline"), "orange"),
	ABNORMAL(2, I18N.__("Not normal"), "red");

	public final int priority;
	public final String name;
	public final String color;

	Normality(int priority, String name, String color) {
	    this.priority = priority;
	    this.name = name;
	    this.color = color;
	}
    }
}
