/*
 * Copies an update monitor program from the folder holding the running code into the temp
 * directory, starts it with the installer's base name, then asks the local service to install the
 * download. The request is "UPDATE" joined directly to the installer path and goes through
 * ServiceConnect. A "DONE" reply exits the application; any other reply stops the monitor, deletes
 * its copy and shows the reply in a failure dialog.
 */
package util;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import ui.ExceptionDialog;
import ui.NarrowOptionMessage;

public class UpdateWindows implements Runnable {
    static Logger logger = Logger.getLogger(UpdateWindows.class);

    private final String UMFileName = "UpdateMonitor.exe";
    private final Component ParentFrame;
    private final String Download;

    public UpdateWindows(Component parentFrame, String download) {
        ParentFrame = parentFrame;
        Download = download;
    }
    
    /**
     * Overwrites aDestFile if present; both streams are closed even when copying fails.
     */
    private void CopyFile(String aDestFile, String aSrcFile) throws IOException {
        FileInputStream in = new FileInputStream( new File( aSrcFile ) );
        FileOutputStream out = null;
        try {
            out = new FileOutputStream( new File( aDestFile ) );
            byte[ ] data = new byte[8*1024]; // 8 k
            int n = 0;
            while ((n = in.read(data)) > 0) {
                out.write(data, 0, n);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }
    
    private String CopyMonitorWindows() throws IOException {
        String sourceFile = 
            this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath().substring(1);
        sourceFile = sourceFile.replaceAll("%20", " ");
        sourceFile = sourceFile.replace('/', '\\');
        sourceFile = sourceFile.substring(0, sourceFile.lastIndexOf("\\")+1);
        logger.debug("Source Path - '" + sourceFile);
        sourceFile += UMFileName;
        String tempdir = System.getProperty("java.io.tmpdir");
        // Adds a separator when the temp path lacks a trailing backslash, so the file name is not
        // glued to the folder name.
        if (!tempdir.endsWith("\\")) tempdir += System.getProperty("file.separator");
        String destFile = tempdir + UMFileName;
        logger.debug("Copying Update Monitor - '" + sourceFile + "', '" + destFile + "'");
        CopyFile(destFile, sourceFile);
        
        return destFile;
    }

    public void run() {
        Process theProcess = null;

    	String um;
    	try {
    	    um = CopyMonitorWindows();
    	} catch (IOException e) {
            new ExceptionDialog(e, "Update Failed\nCould not copy Update Monitor\nError on exec() method.");
            return;
    	}
        // Text between the last backslash and the last dot: "C:\Temp\setup_2.1.exe" gives
        // "setup_2.1".
        String WebSetupMinusExtension = 
            Download.substring(Download.lastIndexOf('\\')+1, Download.lastIndexOf('.'));
        // Executes the updater.
        try {
            String[] args = new String[2];
            args[0] = um;
            args[1] = WebSetupMinusExtension;
            logger.debug("Running '" + um + " " + WebSetupMinusExtension + "'");
            theProcess = Runtime.getRuntime().exec(args);
        } catch (IOException e) {
            new ExceptionDialog(e, "Update Failed\nError on exec() method - " + um + ", " + WebSetupMinusExtension);
            return;
        }

        // Ask the service to install the update file.
        String response = new ServiceConnect().SendCommand("UPDATE" + Download);
        // Only an exact "DONE" counts; null or "ERROR - ..." text falls through to the failure
        // path.
        if ("DONE".equals(response)) {
            logger.debug("'UPDATE' worked.");
            logger.debug("Exiting the UI...");
            System.exit(0);
        }

        // Stops the monitor before its copy is deleted.
        if (theProcess != null) theProcess.destroy();
        File thisFile = new File(um);
        if (thisFile.exists()) new File(um).delete();
        JOptionPane.showMessageDialog(
        		ParentFrame, 
        		NarrowOptionMessage.get("T.O.V.A. update failed:\n." + response),
                "Update Failed", 
                JOptionPane.ERROR_MESSAGE );
        logger.debug("'UPDATE' failed.");
    }

}
