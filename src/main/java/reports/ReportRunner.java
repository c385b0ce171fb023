/*
 * Command-line driver: the first argument names a Report class to create, and the remaining
 * arguments are option flags and test file paths, handled left to right. Each file is loaded into
 * a TestInfo and remembered with its path. The collected tests then go to the report's runReport,
 * which writes to standard output. With no further arguments, one test is read from standard
 * input, and the file-name map passed on stays null.
 */
package reports;

import data.EventType;
import data.FieldDef;
import data.SessionSettings;
import data.TestInfo;
import data.TovaEvent;

import file.Tova7File;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportRunner {
    private static final FieldDef WEIGHT = new FieldDef("Weight");
    private static final FieldDef HEIGHT = new FieldDef("Height");

    /**
     * Parses one test with the weight and height fields; any exception is printed and becomes
     * null, so the caller skips that input.
     */
    private static TestInfo load(InputStream stream) {
        try { return new Tova7File(stream, WEIGHT, HEIGHT).getTestInfo(); }
        catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    private static void showErrors(String name, TestInfo test) {
        List<String> errors = test.getErrors();

        // A null or empty error list prints nothing, not even the header line.
        if (errors == null || errors.size() <= 0) return;

        System.err.println("Errors in " + name);

        for(String err : errors) System.err.println("  " + err);
    }

    @SuppressWarnings({"unchecked"})
    public static void main(String[] args) throws Exception {
        // The class is created through its no-argument constructor, and the cast fails unless it
        // implements Report.
        Class c = Class.forName(args[0]);
        Report report = (Report)c.newInstance();
        List<TestInfo> tests = new ArrayList<TestInfo>();
        Map<TestInfo, String> fileNames = null;
        Tova7File.useAnticipatoryTime(SessionSettings.DEFAULT_ANTICIPATORY_TIME);
        List<EventType> eventTypes = new ArrayList<EventType>();

        for(TovaEvent event : TovaEvent.values()) eventTypes.add(new EventType(event));

        // Event types are registered before any file below is loaded.
        TestInfo.setEventTypes(eventTypes);

        if (args.length >= 2) {
            fileNames = new HashMap<TestInfo, String>();

            // Options act in order: -anticipatory consumes the next argument as an integer, so
            // files named before it are already loaded. Any other dash option goes to setFlag
            // without the dash, so -x gives "x".
            for(int i = 1; i < args.length; i++) {
                if (args[i].charAt(0) == '-') {
                    if (args[i].equals("-anticipatory")) {
                        int time = Integer.parseInt(args[++i]);
                        Tova7File.useAnticipatoryTime(time);
                        report.setAnticipatoryTime(time);
                    } else report.setFlag(args[i].substring(1));
                } else {
                    TestInfo info = load(new FileInputStream(args[i]));
                    if (info != null) {
                        showErrors(args[i], info);
                        tests.add(info);
                        fileNames.put(info, args[i]);
                    }
                }
            }
        } else {
            TestInfo info = load(System.in);
            if (info != null) tests.add(info);
        }

        report.runReport(tests, fileNames, System.out);
    }
}
