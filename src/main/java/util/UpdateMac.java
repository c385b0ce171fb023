/*
 * Runs an updater program from the installed application bundle on the downloaded installer and
 * reacts to what it prints. run starts the process, logs its error output on a background thread
 * and reads its standard output line by line. A line starting "Error." shows a failure dialog, and
 * one starting "Finished." offers a restart. On yes, a launchd job is loaded through launchctl and
 * the JVM exits.
 */
package util;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import ui.ExceptionDialog;

public class UpdateMac implements Runnable {
    static Logger logger = Logger.getLogger(UpdateMac.class);

    private final Component ParentFrame;
    private final String Download;

    /**
     * Drains a child stream into the debug log so a full error pipe cannot stall the updater.
     */
    private static class StreamReader extends Thread {
        private final BufferedReader br;
        public StreamReader(InputStream is) {
            br = new BufferedReader(new InputStreamReader(is));
        }
        @Override
        public void run() {
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    logger.debug(line);
                }
            } catch (IOException e) {
                new ExceptionDialog(e);
            }
        }
    }

    public UpdateMac(Component parentFrame, String download) {
        ParentFrame = parentFrame;
        Download = download;
    }

    public void run() {
        String installDir = "/Applications/TOVA";
        String appName = "TOVA.app";
        String updater = installDir + '/' + appName + "/Contents/MacOS/updater";
        logger.debug("Updating: " + updater);
        logger.debug("From: " + Download);
        try {

            // Executes the updater.
            String[] args = new String[] { updater, Download, appName, installDir };
            logger.debug("Running '" + updater + " " + Download + " " + appName + " " + installDir + "'");
            Process theProcess = Runtime.getRuntime().exec(args);

            // Reads output from the process letting us know if the
            // installation was successful.
            BufferedReader updateProgress = new BufferedReader( 
            		new InputStreamReader( theProcess.getInputStream() ) );
            // Started before the output loop so both pipes are emptied together.
            new StreamReader(theProcess.getErrorStream()).start();

            // Reads input from the updater.
            while (true) {
                String line = updateProgress.readLine();
                if (line == null) break;
    	        logger.debug(line);
                // substring(7) skips the six-character "Error." and the character after it:
                // "Error. disk full" yields "disk full".
                if (line.startsWith("Error.")) {
                    JOptionPane.showMessageDialog(
                    		ParentFrame, 
                            "Update failed: " + line.substring(7) + " Please double-click on " + Download + " to update manually.",
                            "Update Failed", 
                            JOptionPane.ERROR_MESSAGE);
                    break;
                }
                if (line.startsWith("Finished.")) {
                    int confirmation = 
                        JOptionPane.showConfirmDialog(
                        		ParentFrame,
                                "Update succeeded. Close and restart the application?",
                                "Update Succeeded",
                                JOptionPane.YES_NO_OPTION);
                    // 0 is JOptionPane.YES_OPTION.
                    if (confirmation == 0) {
                        String[] loadargs = new String[] {
                        		"launchctl", 
                        		"load", 
                        		installDir + '/' + appName + "/Contents/Resources/com.tovacompany.RestartTOVA.plist"
                        };
                        // The restart job is only started, not waited for, before the JVM exits.
                        Runtime.getRuntime().exec(loadargs);
                        System.exit(0);
                    }
                    break;
                }
            }
            updateProgress.close();
        } catch (Exception e) {
        	new ExceptionDialog(e, "Update Failed\nError on exec() method" + updater + "\n" + Download);
            return;
        }
    }
}
