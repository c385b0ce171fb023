/*
 * Reads and writes a ciphered, checksummed text record of one attention test: subject details,
 * test settings, medications, an intervention block, a padded comment, an interpretation flag word
 * and one line per trial. The reading constructor parses the record into a TestInfo plus raw
 * per-trial entries and collects non-fatal issues in the test's error list. getTestInfo then turns
 * those raw entries into Response objects. The second constructor goes the other way, deriving
 * per-trial entries from an existing TestInfo so that dump can write them. Field order in the
 * write methods mirrors the read methods line for line, so changes must be made on both sides.
 */
package file;

import data.FieldDef;
import data.Medication;
import data.PostCommissionIterator;
import data.Response;
import data.SessionSettings;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tova7File {
  /**
   * Each trial line holds a target code, a type digit, a signed time and two T/F flags, for
   * example "T 1 412 F F".
   */
  private static final Pattern isiPattern =
      Pattern.compile("([NT0]) ([0-69]) (-?[0-9]+) ([TF]) ([TF])");
  private static final int MIN_COMMENT_SIZE = 480;
  private static final int VSYNC_MARGIN_VALUE = 9;

  /**
   * Shared by all instances: it seeds each new object's readAnticipatoryTime and is the value dump
   * writes, so changing it affects later constructions and every dump.
   */
  private static int anticipatoryTime = SessionSettings.DEFAULT_ANTICIPATORY_TIME;

  /** Change the anticipatory time to use. Defaults to 150. */
  public static final void useAnticipatoryTime(final int time) {
    anticipatoryTime = time;
  }

  /**
   * Replaced by the value stored in a file when reading; the round-trip validation classifies
   * responses with it.
   */
  private int readAnticipatoryTime = anticipatoryTime;
  /**
   * The default 130 is 0x82, which passes the flag check in the reading constructor and has a low
   * bit set, so getTestInfo accepts it.
   */
  private int interpflag = 130;
  private final TestInfo test;
  private final FieldDef weightField, heightField;
  private final List<Tova7Response> raw;

  private void problem(final String message) {
    test.getErrors().add(message);
  }

  private void problem(final int i, final String message) {
    problem("Response " + i + ": " + message);
  }

  public Tova7File(
      InputStream in,
      final FieldDef weightField,
      final FieldDef heightField
    )
      throws IOException, InvalidTova7FileException {
    this.weightField = weightField;
    this.heightField = heightField;
    test = new TestInfo();
    in = Cipher.decipher(in);
    in = new ChecksumInputStream(in);

    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

    try {
      readTestInfo(reader);
      interpflag = Integer.parseInt(reader.readLine());
      // Only bits 0x01, 0x02, 0x40 and 0x80 may be set, and 0x40 with 0x80 together is rejected:
      // for 0xC0, 0xC0 & 0x180 & 0x80 is 0x80, which is non-zero.
      if (((interpflag & ~0xc3) != 0) ||
          ((interpflag & (interpflag << 1) & 0x80) != 0))
        problem("Bad interpretation flags: " + interpflag);
    } catch (NumberFormatException e) {
      throw new InvalidTova7FileException(e);
    }

    String line = reader.readLine();
    if (line != null && !isiPattern.matcher(line).matches()) {
      // Skip a malformed first line before the ISI records.
      problem("first ISI contains garbage, ignoring: \"" + line + "\"");
      line = reader.readLine();
    }
    
    TestPattern pattern = TestPattern.getForTest(test);
    raw = new ArrayList<Tova7Response>(pattern.size());
    
    for (int i = 0; i < pattern.size(); i++) {
      Matcher m = isiPattern.matcher(line);
      if (!m.matches()) {
        throw new InvalidTova7FileException("invalid format for ISI " + (i + 1) + ": \"" + line + "\"");
      }
      
      Tova7Response r = new Tova7Response();
      try {
        // The regular expression already limits both flag groups to T or F and the numeric groups
        // to digits, so parsing here is not expected to fail, and any exception is turned into an
        // AssertionError.
        r.target = m.group(1).charAt(0);
        r.type = Integer.parseInt(m.group(2));
        r.time = Integer.parseInt(m.group(3));
        r.multiple = parseBoolean(m.group(4), "T", "F");
        r.interrupt = parseBoolean(m.group(5), "T", "F");
      } catch (Exception e) {
        Error err = new AssertionError("impossible exception occurred");
        err.initCause(e);
        throw err;
      }
      raw.add(r);
      line = reader.readLine();
    }
    
    // A line left after the pattern's last trial means the record held more trials than the
    // pattern expects; this is only noted, not rejected.
    if (line != null)
      problem(
          "Data looks valid but may be corrupt; treat with caution (extra data at end of file, probable bad checksum)"
        );
  }

  public TestInfo getTestInfo() throws InvalidTova7FileException {
    // Neither of the two low flag bits set means the test was never interpreted.
    if ((interpflag & 0x3) == 0)
      throw new InvalidTova7FileException("Can't import uninterpreted tests.");

    int erasedOmissions = 0;
    int erasedCommissions = 0;
    List<Response> responses = new ArrayList<Response>(raw.size());

    // Raw entries are edited in place, so the round-trip check below compares the derived
    // classification against these corrected types. Type 2 on a target becomes 3; type 2 on a
    // non-target with a non-zero time becomes 4; type 0 entries produce no Response.
    for (Tova7Response r : raw) {
      if (r.type == 2) {
        if (r.target == 'T') {
          erasedOmissions++;
          r.type = 3;
        } else if (r.target == 'N' && r.time != 0) {
          erasedCommissions++;
          r.type = 4;
        }
      }
      if (r.type != 0)
        responses.add(r.toResponse());
    }
    assert (raw.size() >= responses.size());
    
    // A single erased error is repaired with a note, but two or more make the file invalid.
    if (erasedOmissions == 1)
      problem(
          test.getVersion() +
          " erased an omission error; fixed"
        );
    else if (erasedOmissions > 1)
      throw new InvalidTova7FileException(
          test.getVersion() +
          " erased " + erasedOmissions + " omission errors, " +
          "but only one is normal"
        );
    if (erasedCommissions == 1) {
      problem(
          test.getVersion() +
          " erased a commission error; fixed"
        );
    } else if (erasedCommissions > 1) {
      throw new InvalidTova7FileException(
          test.getVersion() +
          " erased " + erasedCommissions + " commission errors, " +
          "but only one is normal"
        );
    }

    TestPattern pattern = TestPattern.getForTest(test);
    validateTova7Responses(responses, pattern);

    test.setResponses(responses);
    return test;
  }

  private void validateTova7Responses(
      List<Response> responses, TestPattern pattern) {
    // Rebuilding per-trial entries from the derived responses and comparing them with the raw ones
    // shows where the stored classification disagrees with the recomputed one.
    List<Tova7Response> roundTrip =
        toTova7Responses(responses, pattern, readAnticipatoryTime);

    assert (raw.size() == roundTrip.size());
    
    boolean postAnticipatory = false;
    
    // The window is widened by the margin on both sides; with an on time of 100 and an ISI of 2000
    // the allowed times run from -109 to 1909.
    int minResponseTime = -test.getOnTime() - VSYNC_MARGIN_VALUE;
    int maxResponseTime = test.getIsi() - test.getOnTime() + 
                          VSYNC_MARGIN_VALUE;
    
    for (int i = 0; i < pattern.size(); i++) {
      Tova7Response r = raw.get(i);
      Tova7Response back = roundTrip.get(i);

      assert (back.target == r.target);

      // Time is not compared for trials with target code '0' or type 0, and trial 0 of type 0 is
      // exempt from the interrupt check.
      assert (r.target == '0' || r.type == 0 || (back.time == r.time));
      assert (!back.multiple || r.multiple);
      assert ((i == 0 && r.type == 0) || (back.interrupt == r.interrupt));
      if (r.time != back.time) {
        problem(
            i,
            "response time should be " + back.time + ", not " + r.time
          );
      }
      if (r.time > maxResponseTime || r.time < minResponseTime) {
        problem(i,
            "time " + r.time + " not in [" + minResponseTime + ", " + 
            maxResponseTime + "]"
        );
      }
      if (r.type != back.type) {
        String why = "";
        if (r.target == '0')
          why = " (trial type 0)";
          
        // A stored anticipatory response exactly at the threshold, or a recomputed one one
        // millisecond below it, is reported as a possible rounding difference rather than a real
        // mismatch.
        if ((r.type == 5 && r.time == readAnticipatoryTime) ||
            (back.type == 5 && r.time == (readAnticipatoryTime - 1))) {
          why = " (possible rounding error)";
        }
        if (r.type == 6 && postAnticipatory) {
          why = " (no commission since last anticipatory)";
        }          
        problem(
          i,
          Tova7Response.responseString(r.type) + " reclassified as " +
          Tova7Response.responseString(back.type) + why
        );
      }
      if (r.multiple != back.multiple) {
        problem(
            i,
            "should not have multiple responses for type " +
            Tova7Response.responseString(back.type)
          );
      }
      // The flag stays set across raw types 2 and 3 and is cleared by any other raw type, unless
      // this trial itself is anticipatory in either classification.
      if (r.type != 3 && r.type != 2)
        postAnticipatory = false;
      if (r.type == 5 || back.type == 5) {
        postAnticipatory = true;
      }
    }
  }

  private static List<Tova7Response> toTova7Responses(
      List<Response> responses,
      TestPattern pattern,
      int anticipatoryTime) {
    List<Tova7Response> ret = new ArrayList<Tova7Response>(pattern.size());
    int i = 0;
    PostCommissionIterator it = new PostCommissionIterator(
        responses.iterator(),
        pattern,
        anticipatoryTime
      );
    while (it.hasNext()) {
      Response cur = it.next();
      Tova7Response r = new Tova7Response();
      // Entries are produced one per iterator step, and i tracks the pattern position, so the
      // pattern decides target versus non-target.
      r.target = pattern.isTarget(i) ? 'T' : 'N';

      if (cur.getTime().isEmpty())
        r.time = 0;
      else
        r.time = cur.getTime().get(0);

      // The branch order sets the priority: error gives 9, then a time below the threshold gives 5
      // whatever the target, then target and non-target cases. For example, a target trial
      // answered at 120 ms with a threshold of 150 becomes 5, while one answered at 300 ms becomes
      // 1, or 6 if the iterator marks it as following a commission.
      if (cur.isError()) {
        r.type = 9;
      } else if (!cur.getTime().isEmpty() && r.time < anticipatoryTime) {
        r.type = 5;
      } else if (pattern.isTarget(i)) {
        if (cur.getTime().isEmpty()) {
          r.type = 3;
        } else if (it.isPostCommission()) {
          r.type = 6;
        } else {
          r.type = 1;
        }
      } else {
        if (cur.getTime().isEmpty()) {
          r.type = 2;
        } else {
          r.type = 4;
        }
      }

      // More than one recorded time marks the trial as having multiple responses; only the first
      // time is stored.
      r.multiple = cur.getTime().size() > 1;
      r.interrupt = cur.isInterrupt();
      ret.add(r);
      i++;
    }
    
    // Add in last response cut off by test end, if outside test bounds
    if (i > 0 && i < pattern.size()) {
      // If the iterator stopped before the pattern ended and the response at index i-1 is not an
      // error, one interrupted entry is added for the next trial; its type and time are not set
      // here.
      if (!responses.get(i-1).isError()) {
        Tova7Response r = new Tova7Response();
        r.target = pattern.isTarget(i) ? 'T' : 'N';
        r.interrupt = true;
        ret.add(r);
        i++;
      }
    }
    
    /* Remaining trials are written as type '0' entries */
    for (; i < pattern.size(); i++) {
      Tova7Response r = new Tova7Response();
      r.target = '0';
      ret.add(r);
    }
    return ret;
  }

  private static String clean(String s) {
    String ret = s.trim();
    // "[]" is the stored marker for an empty text field, so it reads back as an empty string.
    if (ret.equals("[]"))
      return "";
    else
      return ret;
  }

  private static void writePad(Writer writer, char ch, int len)
      throws IOException {
    // A zero or negative length writes nothing, so overlong values are written whole without
    // padding.
    for (int i = 0; i < len; i++)
      writer.write(ch);
  }

  public Tova7File(
      TestInfo test,
      final FieldDef weightField, final FieldDef heightField
    ) {
    this.test = test;
    this.weightField = weightField;
    this.heightField = heightField;
    TestPattern pattern = TestPattern.getForTest(test);
    
    // Entries are classified with the current shared threshold, and interpflag keeps its default,
    // so a written file always declares itself interpreted.
    raw = toTova7Responses(
        test.getResponses(),
        pattern,
        readAnticipatoryTime
      );
  }

  public void dump(OutputStream out) throws IOException {
    out = new BufferedOutputStream(out);
    // Output passes through the checksum stream first, then the cipher, then the buffer, which is
    // the reverse of the reading constructor's order.
    out = Cipher.encipher(out);
    out = new ChecksumOutputStream(out);
    Writer writer = new OutputStreamWriter(out);
    writeSubjectInfo(writer);
    // Fills the unused line that readTestInfo skips after the height.
    writer.write('0');
    writer.write('\n');
    writeTestInfo(writer);
    writeMedications(test.getMedications(), writer);
    // The 122 zero lines read back as the intervention block: the "0" flag, 65 flags, then a
    // one-character line that starts 55 more flags, for 122 lines in all.
    for (int i = 0; i < 122; i++)
      writer.write("0\n");
    // Line breaks are written as form feeds, which readTestInfo turns back into line breaks.
    writer.write(test.getComments().replace('\n', '\f'));
    // Padding makes the comment line at least MIN_COMMENT_SIZE characters long, so
    // readInterventions does not mistake it for a flag line and readTestInfo reads it whole.
    writePad(writer, ' ', MIN_COMMENT_SIZE - test.getComments().length());
    writer.write('\n');
    writer.write(String.valueOf(interpflag));
    writer.write('\n');
    for (Tova7Response cur : raw) {
      writer.write(cur.target);
      writer.write(' ');
      writer.write(String.valueOf(cur.type));
      writer.write(' ');
      writer.write(String.valueOf(cur.time));
      writer.write(' ');
      writer.write(cur.multiple ? 'T' : 'F');
      writer.write(' ');
      writer.write(cur.interrupt ? 'T' : 'F');
      writer.write('\n');
    }
    // Closing the writer flushes through the checksum, cipher and buffer streams so their final
    // data reaches the output.
    writer.close();
  }

  private static boolean parseBoolean(String s, String t, String f)
      throws InvalidTova7FileException {
    if (s.equals(t))
      return true;
    else if (s.equals(f))
      return false;
    else {
      throw new InvalidTova7FileException("Expected either \"" + t + "\" or \"" + 
                                          f + "\", but got \"" + s + "\"");
    }
  }

  /**
   * Two-digit years below 30 are read as 2000 onward and the rest as 1900 onward: 5 gives 2005, 95
   * gives 1995, and 2010 is kept as is. Months are 1-based in the file and 0-based in Calendar,
   * hence the -1.
   */
  private static Calendar readDate(BufferedReader reader, boolean includeTime)
      throws IOException {
    int h, m, s;
    if (includeTime) {
      h = Integer.parseInt(reader.readLine());
      m = Integer.parseInt(reader.readLine());
      s = Integer.parseInt(reader.readLine());
    } else
      h = m = s = 0;

    int mo = Integer.parseInt(reader.readLine()) - 1;
    int d = Integer.parseInt(reader.readLine());
    int y = Integer.parseInt(reader.readLine());
    if (y < 30)
      y += 100;
    if (y < 1900)
      y += 1900;
    return new GregorianCalendar(y, mo, d, h, m, s);
  }

  private static void writeDate(
      Writer writer, Calendar date, boolean includeTime) throws IOException {
    if (includeTime) {
      // HOUR_OF_DAY gives the 24-hour value that readDate passes back to GregorianCalendar.
      writer.write(String.valueOf(date.get(Calendar.HOUR_OF_DAY)));
      writer.write('\n');
      writer.write(String.valueOf(date.get(Calendar.MINUTE)));
      writer.write('\n');
      writer.write(String.valueOf(date.get(Calendar.SECOND)));
      writer.write('\n');
    }

    writer.write(String.valueOf(date.get(Calendar.MONTH) + 1));
    writer.write('\n');
    writer.write(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
    writer.write('\n');
    writer.write(String.valueOf(date.get(Calendar.YEAR)));
    writer.write('\n');
  }

  private void writeSubjectInfo(Writer writer) throws IOException {
    SubjectInfo subject = test.getSubject();
    // Only the low four digits are written; the part above 10000 is written as the group when no
    // group is set, reversing readSubjectID. An absent subject (-1) is written as "[]".
    String subjectNumber = subject.getSubject() < 0 ? "[]"
        : String.valueOf(subject.getSubject() % 10000);
    if (subject.getSubject() >= 0)
      writePad(writer, '0', 4 - subjectNumber.length());
    writer.write(subjectNumber);
    writer.write('|');
    int group = subject.getGroup();
    if (group <= 0 && subject.getSubject() >= 10000) {
      /* Derive the group from the combined subject number */
      group = subject.getSubject() / 10000;
    }
    String groupNumber = String.valueOf(group);
    writePad(writer, '0', 2 - groupNumber.length());
    writer.write(groupNumber);
    writer.write('\n');
    writer.write(String.valueOf(test.getSession()));
    writer.write('\n');
    String fullName = subject.getName();
    writer.write(fullName);
    // The name field is padded to 30 characters.
    writePad(writer, ' ', 30 - fullName.length());
    writer.write('\n');
    writeDate(writer, subject.getBirthDate(), false);
    long age =
        test.getDate().getTimeInMillis() - subject.getBirthDate().getTimeInMillis();
    // The elapsed milliseconds are divided by this fixed constant; the result is written but
    // ignored when reading.
    age /= 147122892L;
    writer.write(String.valueOf(age));
    writer.write('\n');
    writer.write(subject.isMale() ? 'M' : 'F');
    writer.write('\n');
    // These three zeros are the units flag (0 means metric), the weight and the height, so a
    // written file carries neither weight nor height.
    writer.write('0');
    writer.write('\n');
    writer.write('0');
    writer.write('\n');
    writer.write('0');
    writer.write('\n');
  }

  private static void readSubjectID(SubjectInfo info, String subjectgroup)
      throws InvalidTova7FileException {
    int i = subjectgroup.indexOf('|');
    int group = -1;
    if (i > -1) {
      // The group must be exactly two digits after the bar; "2345|01" yields group 1.
      String groupText = subjectgroup.substring(i + 1);
      if (groupText.length() != 2)
        throw new InvalidTova7FileException("Bad subject ID");
      group = Integer.parseInt(groupText);
      subjectgroup = subjectgroup.substring(0, i);
    }

    info.setGroup(group);

    int subject = -1;
    if (!subjectgroup.equals("[]")) {
      if (subjectgroup.length() != 4)
        throw new InvalidTova7FileException("Bad group ID");
      subject = Integer.parseInt(subjectgroup);
      // Only a positive group is folded in: "2345|01" gives subject 12345, "2345|00" gives 2345,
      // and "[]" gives -1.
      if (group > 0)
        subject = subject + group * 10000;
    }
    info.setSubject(subject);
  }

  private void readTestInfo(BufferedReader reader)
      throws IOException, InvalidTova7FileException {
    SubjectInfo subject = new SubjectInfo();

    // Read subject info
    test.setSubject(subject);
    readSubjectID(subject, reader.readLine());

    test.setSession(Integer.parseInt(reader.readLine()));

    subject.setName(clean(reader.readLine()));
    subject.setBirthDate(readDate(reader, false));

    reader.readLine(); /* Ignore age */

    subject.setMale(parseBoolean(reader.readLine(), "M", "F"));

    int unitsFlag = Integer.parseInt(reader.readLine());
    if (unitsFlag < 0 || unitsFlag > 1)
      problem("Bad units flag: " + unitsFlag);
    final boolean metric = (unitsFlag == 0);
    // Weight is stored in tenths, so 725 reads as 72.5; a zero weight or height adds no custom
    // field.
    final double weight = ((double) Integer.parseInt(reader.readLine())) / 10;
    final int height = Integer.parseInt(reader.readLine());
    Map<FieldDef, String> custom = test.getCustomFields();
    if (weight != 0.0 && weightField != null)
      custom.put(weightField,
          weight + (metric ? " kg" : " lb"));
    if (height != 0 && heightField != null)
      custom.put(heightField,
          height + (metric ? " cm" : " in"));
    test.setCustomFields(custom);
    
    reader.readLine(); /* Unused field */
    test.setTester(clean(reader.readLine()));

    test.setDate(readDate(reader, true));

    test.setSerial(reader.readLine().trim());
    test.setVersion(reader.readLine().trim());
    test.setFormat(Integer.parseInt(reader.readLine()));
    test.setIsi(Integer.parseInt(reader.readLine()));
    test.setOnTime(Integer.parseInt((reader.readLine())));
    test.setOffTime(Integer.parseInt((reader.readLine())));
    // The file's threshold is kept for validation, while dump will write the shared one, so a
    // mismatch is only noted.
    readAnticipatoryTime = Integer.parseInt((reader.readLine()));
    if (anticipatoryTime != readAnticipatoryTime) {
      problem("Anticipatory time mismatch, file used " + readAnticipatoryTime +
          " ms, using " + anticipatoryTime + " ms");
    }
    try {
      // "0" means visual and "1" auditory; any other value falls back to visual with a note.
      test.setVisual(parseBoolean(reader.readLine(), "0", "1"));
    } catch (InvalidTova7FileException e) {
      problem("Test type is neither visual nor auditory. Assuming visual.");
      test.setVisual(true);
    }
    test.setMedications(readMedications(reader));
    readInterventions(reader);

    String commentLine = reader.readLine();

    /* A short comment line continues into the fixed-size comment block */
    if (commentLine.length() < MIN_COMMENT_SIZE) {
      char[] buf = new char[MIN_COMMENT_SIZE];
      int len = commentLine.length();
      commentLine.getChars(0, len, buf, 0);
      reader.read(buf, len, buf.length - len);
      commentLine = String.valueOf(buf);
    }

    test.setComments(clean(commentLine).replace('\f', '\n'));
  }

  /**
   * Read interventions and ignore them.
   */
  private void readInterventions(BufferedReader reader)
      throws IOException, InvalidTova7FileException {
    // The version text comes from readTestInfo, which must have set it before this runs.
    if (test.getVersion().equals("HT1.1")) {
      /* This version stores 122 lines here, all of which are skipped. */
      for (int i = 0; i < 122; i++) {
        reader.readLine();
      }
      return;
    }
    if (!reader.readLine().equals("0")) {
      problem("Unexpected value for intervention flag");
    }
    // These 65 lines must each be "1" or "0"; any other value throws.
    for (int i = 1; i < 66; i++) {
      parseBoolean(reader.readLine(), "1", "0");
    }

    /* Remember the position so the line can be re-read as the comment */
    reader.mark(MIN_COMMENT_SIZE + 2);
    String line = reader.readLine();
    // A flag line is one character long, while a padded comment is far longer.
    if (line.length() == 1) {
      /* A single flag line starts a further block of intervention flags */
      parseBoolean(line, "1", "0");
      for (int i = 1; i < 56; i++) {
        parseBoolean(reader.readLine(), "1", "0");
      }
      return;
    }
    // An overlong line is not reset, so readTestInfo takes the line after it as the comment.
    if (line.length() > MIN_COMMENT_SIZE) {
      problem("Too much data in the comment");
    } else {
      reader.reset();
    }
  }

  private void writeTestInfo(Writer writer) throws IOException {
    writer.write(test.getTester());
    writePad(writer, ' ', 30 - test.getTester().length());
    writer.write('\n');
    writeDate(writer, test.getDate(), true);
    writer.write(test.getSerial());
    writer.write('\n');
    writer.write(test.getVersion());
    writer.write('\n');
    writer.write(String.valueOf(test.getFormat()));
    writer.write('\n');
    writer.write(String.valueOf(test.getIsi()));
    writer.write('\n');
    writer.write(String.valueOf(test.getOnTime()));
    writer.write('\n');
    writer.write(String.valueOf(test.getOffTime()));
    writer.write('\n');
    // The shared threshold is written, not the one read from a file.
    writer.write(String.valueOf(anticipatoryTime));
    writer.write('\n');
    // Mirrors readTestInfo: "0" for visual, "1" for auditory.
    writer.write(test.isVisual() ? '0' : '1');
    writer.write('\n');
  }

  private static List<Medication> readMedications(BufferedReader reader)
      throws IOException {
    ArrayList<Medication> meds = new ArrayList<Medication>(3);
    for (int i = 0; i < 3; i++) {
      String line = reader.readLine();
      // Each line ends with two integers after the last two spaces, so names containing spaces
      // survive; dosage is in hundredths and interval in tenths, so "... 250 15" gives 2.5 and
      // 1.5.
      int index = line.lastIndexOf(' ');
      double interval = Integer.parseInt(line.substring(index + 1)) / 10.0;
      line = line.substring(0, index);
      index = line.lastIndexOf(' ');
      double dosage = Integer.parseInt(line.substring(index + 1)) / 100.0;
      line = line.substring(0, index);
      line = clean(line);
      // An empty or "[]" name marks an unused slot and is left out.
      if (!line.equals(""))
        meds.add(new Medication(line, dosage, interval, false));
    }
    meds.trimToSize();
    // Callers get a read-only list that has up to three entries.
    return Collections.unmodifiableList(meds);
  }

  private static void writeMedications(
      List<Medication> medications, Writer writer) throws IOException {
    /* Always write three medication lines, padding with empty entries */
    for (int i = 0; i < 3; i++) {
      if (i >= medications.size()) {
        // Empty slots are written as "[]" with zero dosage and interval, which readMedications
        // skips.
        writer.write("[]                             0 0\n");
      } else {
        Medication m = medications.get(i);
        writer.write(m.getName());
        writePad(writer, ' ', 30 - m.getName().length());
        writer.write(' ');
        // Scaling and rounding reverse readMedications: a dosage of 2.5 is written as 250 and an
        // interval of 1.5 as 15.
        writer.write(String.valueOf(Math.round(m.getDosage() * 100.0)));
        writer.write(' ');
        writer.write(String.valueOf(Math.round(m.getInterval() * 10.0)));
        writer.write('\n');
      }
    }
  }
}
