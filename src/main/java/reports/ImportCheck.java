/*
 * Lists imported tests by printing each test's name from the supplied map to standard output and
 * logging each of that test's import errors at debug level.
 */
package reports;

import data.TestInfo;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class ImportCheck implements Report {
	static Logger logger = Logger.getLogger(ImportCheck.class);

	public void runReport(Collection<TestInfo> tests,
		Map<TestInfo,String> names, OutputStream output)
	{
		for (TestInfo test : tests) {
			System.out.println(names.get(test));
			for (String error : test.getErrors())
				logger.debug("  " + error);
		}
	}
	
	/**
	 * Anticipatory time and flags do not affect this report.
	 */
	public void setAnticipatoryTime(int time) {}
	public void setFlag(String flag) {}

}
