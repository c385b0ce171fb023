package reports;

import data.TestInfo;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

/**
 * A report over a collection of tests, written to an output stream. ReportRunner creates one by
 * class name, passes the command-line options to it and then runs it.
 */
public interface Report {
	/**
	 * @param tests the tests to report on
	 * @param names the file each test was read from (may be null)
	 * @param out where the report goes
	 */
	public void runReport(Collection<TestInfo> tests, Map<TestInfo,String> names,
		OutputStream out) throws Exception;

	/** set the time in msec within which a response is anticipatory */
	public void setAnticipatoryTime(int time);

	/** a command-line option, without its leading dash */
	public void setFlag(String flag);
}
