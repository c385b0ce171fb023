package reports;

import data.FieldDef;
import data.Medication;
import data.Norms;
import data.Response;
import data.SessionSettings;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;
import data.TestPattern;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import usbd.USBD;

import util.DownloadUpdate;
import util.MeanVariance;

import xml.Element;
import xml.EndElement;
import xml.SimpleSAXReader;
import xml.SimpleXMLReader;

/**
 * Produces the report as SAX events from the test collection, driven by parse(), so it can be fed
 * to an identity Transformer in runReport.
 */
public class AnalysisXMLReader implements SimpleSAXReader, Report {
	protected final static DateFormat date = 
		SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
	protected final static DateFormat isoDate = new SimpleDateFormat("yyyy/MM/dd");
	protected final static DateFormat time = 
		SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	protected final static DateFormat isoDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	protected final static NumberFormat number = NumberFormat.getInstance();
	
	static {
		// Medication dosages, intervals and calibration times are written with at most two
		// fraction digits.
		number.setMaximumFractionDigits(2);
	}
	
	protected int anticipatoryTime = SessionSettings.DEFAULT_ANTICIPATORY_TIME;
	protected ContentHandler handler;
	protected Collection<TestInfo> tests;
	/**
	 * Defaults produce the interpreted report; setFlag changes them before runReport.
	 */
	boolean interpret = true, export = false, zip = false;
	
	public AnalysisXMLReader() {}
	
	/**
	 * @param tests the collection <code>List</code> of <code>TestInfo</code>
	 *   objects
	 * @param anticipatoryTime the number of milliseconds within which a
	 *   keypad response is considered <q>anticipatory</q>.
	 */
	public AnalysisXMLReader(Collection<TestInfo> tests, int anticipatoryTime) {
		setAnticipatoryTime(anticipatoryTime);
		setTests(tests);
	}
	
	public void setTests(Collection<TestInfo> tests) {
		this.tests = tests;
	}
	
	static Element element(String name) {
		return new Element("", "", name);
	}
	
	/** handle part of a numeric result.  Not intended to be invoked directly.
	 * 
	 * @param kind the type of result: "statistics", "zscore", or "norm"
	 * @param name the name of the row in the table of results
	 * @param units the units (may be null)
	 * @param value the current value of the result
	 * @param ratio null or the denominator when value is a fraction
	 */
	private void write(String kind, String name, String units, 
		Number value, Number ratio) throws SAXException
	{
		// Attributes are set even when units is null.
		Element el = element(kind).attr("name", name).attr("units", units);
		// Doubles go through %f, which always gives six fraction digits in the default locale;
		// other Numbers use toString.
		if (value instanceof Double)
		  el.attr("value", String.format("%f", value));
		else el.attr("value", value.toString());
		if (ratio != null) el.attr("ratio", ratio.toString());
		el.start(handler).end();
	}
	
	/** add a statistical result
	 * @param name the name of the row in the table of results
	 * @param units the units (may be null)
	 * @param value the current value of the result
	 */
	private void stat(String name, String units, Number value) throws SAXException {
		write("statistics", name, units, value, null);
	}
	
	/** add a statistical result
	 * @param name the name of the row in the table of results
	 * @param units the units (may be null)
	 * @param value the current value of the result
	 * @param ratio null or the denominator when value is a fraction
	 */
	private void stat(String name, String units, Number value, Number ratio)
		throws SAXException
	{
		write("statistics", name, units, value, ratio);
	}
	
	/** add a zscore row
	 * @param name the name of the row in the table of results
	 * @param raw the unadjusted value
	 * @param norm the normative mean and standard deviation
	 * @param sign 1 or -1
	 */
	private void zscore(String name, Number raw, MeanVariance norm, int sign)
		throws SAXException
	{
		// Positive means better than the norm for times and error rates, where lower raw is
		// better. For example, mean 400, raw 350, stddev 50 gives (400 - 350) / 50 = 1.0.
		Number value = (norm.getMean() - raw.doubleValue()) / 
			norm.getStddev() * sign;
		write("zscore", name, null, value, null);
	}
	
	/** add a zscore row with understood sign
	 * @param name the name of the row in the table of results
	 * @param raw the unadjusted value
	 * @param norm the normative mean and standard deviation
	 */
	private void zscore(String name, Number raw, MeanVariance norm) 
		throws SAXException
	{
		// Sign 1 suits measures where a lower raw value is better.
		zscore(name, raw, norm, 1);
	}
	
	/** add a normative data value which can be used for a zscore row
	 * @param name the name of the row in the table of results
	 * @param value usually the mean or standard deviation
	 */
	private void norm(String name, Number value) throws SAXException {
		write("norm", name, null, value, null);
	}
	
	/** add a piece of header text for a validity, norm, adhd or summary section.
	 * @param klass the section
	 * @param title the section title
	 * @param result normal or abnormal, may be null for adhd subsection
	 * @param color to display for the <b>result</b>, may be null for summary
	 */
	private void header(String klass, String title, String result, String color) throws SAXException {
		Element el = element("header").attr("class", klass)
			.attr("result", result).attr("color", color);
		el.start(handler).characters(title.toCharArray()).end();
	}
	
	/** add a note to a section
	 * @param klass the section
	 * @param lead The lead string (not null for validity)
	 * @param content what the note says
	 */
	private void note(String klass, String lead, String content)
		throws SAXException
	{
		Element el = element("note").attr("class", klass).attr("lead", lead);
		el.start(handler).characters(content.toCharArray()).end();
	}

  public void parse(ContentHandler handler) throws IOException, SAXException {
    this.handler = handler;
    Date today = new Date();
    String serial;
    // Any failure reading the device serial, not just a missing device, is reported as "N/A" so
    // the report is still produced.
    try { serial = new USBD().getSerialNumber(); }
    catch (Exception e) { serial = "N/A"; }
    // Every test becomes a subject element inside one sessions root, so startDocument and
    // endDocument bracket the whole loop.
    handler.startDocument();
    EndElement sessions = element("sessions")
      .attr("report-date", isoDate.format(today.getTime()))
      .attr("report-time", time.format(today.getTime()))
      .attr("version", DownloadUpdate.getCurrentVersion())
      .attr("serial", serial)
      .start(handler);
    for (TestInfo test : tests) generate(test);
    sessions.end();
    handler.endDocument();
  }
  
	private void interpret(TestInfo test, Map<Norms,MeanVariance[]> norms, 
	  Map<Group,Analysis> analysis) 
    throws SAXException 
  {
		// interpret() must run before any getter, since the getters read its results.
		Interpretation interp = new Interpretation(test, norms, analysis);
		interp.interpret();
		// Sections are emitted in a fixed order: validity, norm, adhd, summary, then pattern
		// notes.
		header("validity", "Test and Response Validity", 
		  interp.getValidity(), interp.getValidityColor());
		for (Interpretation.ValidityNote note : interp.getValidityNotes())
			note("validity", note.validity.lead, note.note);
		header("norm", "Comparison to the Normative Sample",
		  interp.getNormal(), interp.getNormalColor());
		for (String note : interp.getNormNotes()) note("norm", null, note);
		header("adhd", "Attention Impairment Index", null, null);
		header("summary", "TOVA Interpretation Summary", null, null);
		if (interp.getSummary() != null) note("summary", null, interp.getSummary());
		for (String note : interp.getPatternNotes()) 
		  note("patterns", null, note);
	}
  
  /** retrieve normative data
   * 
   * @param norms the collection of norms for a subject of the subject's age
   * @param g the section of the test for which normal data is desired
   * @param n the type of data desired
   * @return the normative mean and variance for the section
   */
  private MeanVariance 
  groupNorm(Map<Norms,MeanVariance[]> norms, Group g, Norms n) {
    // Arrays shorter than 4 hold only half and total norms, so H1, H2 and T (ordinals 4 to 6) are
    // shifted to indices 0 to 2.
    MeanVariance[] groups = norms.get(n);
    int i = g.ordinal();
    if (groups.length < 4) i -= 4;
    return groups[i];
  }
	
	private void genGroup(Group g, Map<Norms,MeanVariance[]> norms, 
		Analysis analysis) throws SAXException 
  {
    // Variability is the standard deviation of correct response times, in msec.
    double raw = Math.sqrt(analysis.getCorrectResponse().getVariance());
    stat("RT Variability", "msec", raw);
    zscore("RT Variability", raw, groupNorm(norms, g, Norms.VARIANCE));
    MeanVariance norm = groupNorm(norms, g, Norms.RESPONSE);
    raw = analysis.getCorrectResponse().getMean();
    norm("Response Time Mean", norm.getMean());
    norm("Response Time StdDev", norm.getStddev());
    stat("Response Time", "msec", raw);
    zscore("Response Time", raw, norm);
    stat("Post-commission Responses", "#", 
      analysis.getPostCommission().getResponseCount());
    stat("Post-commission Response Time", "msec", 
      analysis.getPostCommission().getMean());
    stat("Post-commission Variability", "msec", 
      Math.sqrt(analysis.getPostCommission().getVariance()));
    raw = analysis.getDPrime();
    stat("D Prime", null, raw);
    // Sign is -1 because a higher D Prime is better, unlike the time and error measures.
    zscore("D Prime", raw, groupNorm(norms, g, Norms.DPRIME), -1);
    int count = (int)analysis.getCommissionTimes().getResponseCount();
    int denominator = analysis.getNontarget();
    // Percent of nontargets answered. For example, 3 commissions out of 60 nontargets gives 5.0.
    // The arithmetic is in double, so a zero count of nontargets yields NaN or Infinity rather
    // than an exception.
    raw = 100.0 * count / denominator;
    // The ratio attribute carries the denominator, so the reader can show "3 / 60".
    stat("Commission Errors", "#", count, denominator);
    stat("Impulsivity", "%", raw);
    zscore("Commission Errors", raw, groupNorm(norms, g, Norms.COMMISSION));
    stat("Commission Response Time", "msec", 
      analysis.getCommissionTimes().getMean());
    count = analysis.getOmission();
    denominator = analysis.getTarget();
    // Percent of targets missed. For example, 2 omissions out of 40 targets gives 5.0.
    raw = 100.0 * count / denominator;
    stat("Omission Errors", "#", count, denominator);
    stat("Inattention", "%", raw);
    zscore("Omission Errors", raw, groupNorm(norms, g, Norms.OMISSION));
    // Anticipatory responses are taken as a share of all stimuli, targets and nontargets together.
    raw = 100.0 * (analysis.getAnticipatoryTarget() +
      analysis.getAnticipatoryNontarget()) / 
      (analysis.getTarget() + analysis.getNontarget());
    stat("Anticipatory Responses", "%", raw);
    stat("Anticipatory Nontargets", "#", analysis.getAnticipatoryNontarget());
    stat("Anticipatory Targets", "#", analysis.getAnticipatoryTarget());
    stat("Multiple Responses", "#", analysis.getMultiple());
    stat("Correct Responses", "#", analysis.getCorrectResponse().getResponseCount());
    stat("Correct Nonresponses", "#", analysis.getCorrectNonresponse());
    stat("Beta", null, analysis.getBeta());
    stat("User interrupts", "#", analysis.getInterrupt());
    stat("Hardware errors", "#", analysis.getError());
  }
  
  /**
   * Returns the index of the first stimulus of the group; each quarter spans sectionSize stimuli.
   */
  private int isiOfGroup(TestPattern p, Group g) {
    switch (g) {
      case Q1:
      case H1:
      case T:
        return 0;
      case Q2:
      	return p.sectionSize();
      case H2:
        return p.size() / 2;
      case Q3:
        return p.sectionSize() * 2;
      case Q4:
        return p.sectionSize() * 3;
    	// can't happen
      default:
      	return 0;
    }
  }
  
  /** add simple ISI data for a group
   * 
   * @param g group for which to generate ISI data
   * @param test the data to use
   */
  private void genIsis(Group g, TestInfo test) throws SAXException {
    TestPattern pattern = TestPattern.getForTest(test);
    List<Response> responses = test.getResponses();
    int isi = isiOfGroup(pattern, g);
    // Clamped to the recorded responses, so a test stopped early yields a short or empty group.
    int hi = Math.min(responses.size(), isi + pattern.sectionSize());
    if (hi <= isi) return;
    List<EnumSet<Response.Type>> types = test.getTypes(anticipatoryTime);
    for (Response r : responses.subList(isi, hi)) {
      // Indexed by stimulus position, not by the loop variable, so isi must advance once per
      // response.
      EnumSet<Response.Type> t = types.get(isi);
      // This mutates the set held in the types list. Multiple responses show as several response
      // elements instead of an error.
      t.remove(Response.Type.MULTIPLE);
      EndElement stimulus = element("isi")
        .attr("target", pattern.isTarget(isi))
        .start(handler);
      for (int time : r.getTime()) {
      	Element response = element("response").attr("time", String.valueOf(time));
        // remove() returns true only once, so just the first response of a stimulus is flagged as
        // post-commission.
        if (t.remove(Response.Type.POSTCOMMISSION)) response.attr("postCommission", "true");
        response.start(handler).end();
      }
      // Only the error types still left in the set after the removals above are written.
      for (Response.Type e : t)
        element("error").attr("type", e.toString()).start(handler).end();
      stimulus.end();
      isi++;
    }
  }
  
  /** add header information for a group, and return the closing tag.
   * 
   * @param g The group to add
   * @param norms collection of normative data
   * @param analysis the analysis for this group
   * @return the closing tag for this group
   */
  private EndElement startGroup(Group g, Map<Norms,MeanVariance[]> norms,
    Map<Group,Analysis> analysis) throws SAXException 
  {
    Analysis a = analysis.get(g);
    // Opens the group element and writes its statistics; the caller must close it after adding any
    // nested content.
    EndElement block = element("group").attr("name", g.name())
      .attr("usable", a.isUsable()).attr("valid", a.isValid()).start(handler);
    genGroup(g, norms, a);
    return block;
  }
  
  private boolean genQ(Group g, TestInfo test, Map<Norms,MeanVariance[]> norms,
    Map<Group,Analysis> analysis) throws SAXException 
  {
    // Quarters without analysis data are omitted, and false tells the caller to fall back to
    // half-level ISIs.
    if (!analysis.containsKey(g)) return false;
    EndElement quarter = startGroup(g, norms, analysis);
    genIsis(g, test);
    quarter.end();
    return true;
  }
  
  private void genH(Group g, TestInfo test, Map<Norms,MeanVariance[]> norms, 
    Map<Group,Analysis> analysis) throws SAXException 
  {
    boolean data;
    EndElement half = startGroup(g, norms, analysis);
    // The non-short-circuit | ensures both quarters are emitted even when the first one has data.
    if (g.equals(Group.H1)) data = 
      genQ(Group.Q1, test, norms, analysis) | genQ(Group.Q2, test, norms, analysis);
    else data = 
      genQ(Group.Q3, test, norms, analysis) | genQ(Group.Q4, test, norms, analysis);
    // ISI details are written at half level only when neither quarter was written, so they never
    // appear twice.
    if (!data) genIsis(g, test);
    half.end();
  }
  
  private void genT(TestInfo test, Map<Norms,MeanVariance[]> norms,
    Map<Group,Analysis> analysis) throws SAXException
  {
    // Nesting is T, then H1 and H2, then their quarters, mirroring the Group enum.
    EndElement total = startGroup(Group.T, norms, analysis);
    genH(Group.H1, test, norms, analysis);
    genH(Group.H2, test, norms, analysis);
    total.end();
  }
  
  private void genEvents(TestInfo test) throws SAXException {
    for (TestEvent te : test.getEvents())
      element("event").attr("time", Long.toString(te.getTime()))
        .attr("type", te.getEvent().getCode())
        .start(handler).end();
  }
	
	/** generate the XML for a single test
	 * 
	 * @param test the test to process
	 */
	private void generate(TestInfo test) throws IOException, SAXException {
	  SubjectInfo subject = test.getSubject();
		EndElement  
		subj = element("subject")
		  .attr("subjectid", Integer.toString(subject.getSubject()))
			.attr("name", subject.getName())
			.attr("gender", subject.isMale() ? "Male" : "Female")
			.attr("iso-dob", isoDate.format(subject.getBirthDate().getTime()))
			.attr("birth-date", date.format(subject.getBirthDate().getTime()))
      .start(handler);
		// Subject custom fields come before the tova element so the importer attaches them to the
		// subject.
		for (FieldDef key : subject.getCustomFields().keySet())
			element("custom").attr("name", key.getName())
			  .start(handler).characters(subject.getCustomFields().get(key).toCharArray()).end();
		EndElement tova = element("tova")
		  .attr("session", Integer.toString(test.getSession()))
			.attr("age", String.format("%f", test.getAge()))
			.attr("agestring", SubjectInfo.ageString(test.getAge()))
			.attr("tester", test.getTester())
			.attr("iso-time", isoDateTime.format(test.getDate().getTime()))
			.attr("test-date", date.format(test.getDate().getTime()))
			.attr("test-time", time.format(test.getDate().getTime()))
			.attr("version", test.getVersion())
			.attr("serial", test.getSerial())
			.attr("type", test.isVisual() ? "Visual" : "Auditory")
			.attr("format", Integer.toString(test.getFormat()))
			.attr("isi", Integer.toString(test.getIsi()))
			.attr("on-time", Integer.toString(test.getOnTime()))
			.attr("off-time", Integer.toString(test.getOffTime()))
			.attr("anticipatory-time", Integer.toString(anticipatoryTime))
      .attr("comments", test.getComments())
      .attr("usable", Interpretation.isUsable(test))
			.start(handler);
		for (Medication m : test.getMedications())
			element("medication")
        .attr("challenge", m.isChallenge())
        .attr("dosage", number.format(m.getDosage()))
        .attr("interval", number.format(m.getInterval()))
        .start(handler)
        .characters(m.getName().toCharArray())
        .end();
		for (FieldDef key : test.getCustomFields().keySet()) {
    	element("custom").attr("name", key.getName()).start(handler)
    	  .characters(test.getCustomFields().get(key).toCharArray()).end();
    }
		for (Integer time : test.getCalibrationTimes())
      element("calibration").attr("time", number.format(time)).start(handler).end();
		// Norms depend on modality, format, age and gender; the analysis uses the same
		// anticipatory threshold shown in the tova attributes.
		if (interpret) {
		  Map<Norms,MeanVariance[]> norms = 
		    Norms.getNorms(test.isVisual(), test.getFormat(), test.getAge(), subject.isMale());
      Map<Group,Analysis> analysis = Analysis.analyze(test, anticipatoryTime);
		  interpret(test, norms, analysis);
      genT(test, norms, analysis);
		}
		// Export adds raw errors and events so ImportTova8Handler can rebuild the test.
		if (export) {
      for (String error : test.getErrors())
  			element("error").start(handler).characters(error.toCharArray()).end();
      genEvents(test);
		}
		// Elements are closed in reverse order of opening.
		tova.end();
		subj.end();
	}

  
	public void runReport(Collection<TestInfo> tests, 
	  Map<TestInfo,String> names,
		OutputStream output) throws IOException, SAXException, TransformerException
	{
		Transformer id = TransformerFactory.newInstance().newTransformer();
		setTests(tests);
		SAXSource source = SimpleXMLReader.getSource(this);
    // In zip mode the XML is the single entry tova.xml; closing the zip stream finishes the entry
    // and the archive.
    if (zip) { 
	  	ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(output));
		  zipStream.putNextEntry(new ZipEntry("tova.xml"));
		  output = zipStream;
		}
  	id.transform(source, new StreamResult(output));
    // The caller's stream is always closed here, in both modes.
    output.close();
	}
	
	/** set the time within which a keypad press is anticipatory
	 * @param anticipatoryTime new anticipatory time in msec
	 */
	public void setAnticipatoryTime(int anticipatoryTime) {
		this.anticipatoryTime = anticipatoryTime;
	}

  public void setFlag(String flag) {
    // Export turns interpretation off. A later "interpret" flag turns it back on, so the order of
    // the flags matters.
    if (flag.equals("export")) { interpret = false; export = true; }
    if (flag.equals("interpret")) interpret = true;
    if (flag.equals("zip")) zip = true;
  }
}
