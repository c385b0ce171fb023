/*
 * Checks an update server for a newer installer, downloads it with its companion files into the
 * temp directory, and hands a platform installer to the license window. check reads a pointer URL
 * from the "updates" resource bundle and fetches the text there, which must be the installer's
 * full URL. It compares the version embedded in that file name with the installed one; a non-null
 * result means an update is available. download() then fetches four files beside the installer,
 * picks a Windows or Mac Runnable, and passes it with the license text to LicenseFrame.
 */
package util;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.ProgressMonitorInputStream;

import org.apache.log4j.Logger;

import ui.LicenseFrame;

public class DownloadUpdate {
	/**
	 * Installer URL; companion file names are resolved against it, so each replaces its last path
	 * segment.
	 */
	private final URL SourceURL;
	private final Component ParentFrame;
	private final String webVersionFile;	// name of version file on web server (same as actual filename)
	static Logger logger = Logger.getLogger(DownloadUpdate.class);

	public static DownloadUpdate check(Component parent) throws IOException {
		ResourceBundle res = ResourceBundle.getBundle("updates");
		String InstalledVersion = getCurrentVersion();
		String CurrentVersionURL = res.getString("CurrentVersionURL");
		// On Mac every "/windows/" segment of the pointer URL is swapped for "/mac/", so both
		// platforms share one bundle entry.
		if (System.getProperty("os.name").equals("Mac OS X")) {
			CurrentVersionURL = CurrentVersionURL.replace("/windows/", "/mac/");
		}
		DownloadUpdate du = new DownloadUpdate(CurrentVersionURL, parent);
		logger.debug("DownloadUpdate returned Web version file '" + du.webVersionFile + "'");
		logger.debug("Web version - '" + du.getAvailableVersion() + "'");
		// Case-insensitive match with the installed version means no update, signalled by null
		// rather than an object.
		if (du.getAvailableVersion().equalsIgnoreCase(InstalledVersion)) return null;
		return du;
	}

	public static String getCurrentVersion() {
		ResourceBundle res = ResourceBundle.getBundle("updates");
		return res.getString("InstalledVersion");
	}
	
	private DownloadUpdate(String aURLText, Component aFrame) throws IOException {
		logger.debug("Reading url - '" + aURLText + "'");
		// The pointer text is trimmed so a trailing newline in the served file does not end up in
		// the parsed URL.
		String base = readString(new URL(aURLText).openStream(), "US-ASCII").trim();
		SourceURL = new URL(base);
		ParentFrame = aFrame;
		// Everything after the last slash, e.g. ".../setup_2.1.exe" gives "setup_2.1.exe".
		webVersionFile = base.substring(base.lastIndexOf('/')+1);
	}
	
	public String getAvailableVersion() {
		// Cuts at the last dot, splits on underscores and takes the second piece: "setup_2.1.exe"
		// becomes "setup_2.1" and then "2.1". A name without a dot or an underscore throws a
		// runtime index exception.
		return webVersionFile.substring(0, webVersionFile.lastIndexOf('.')).split("_")[1];
	}
	
	private void download(File dest) throws IOException {
		// An existing file is reused as is, so a rerun does not download it again.
		if (dest.exists()) {
			System.out.println("'" + dest.getName() + "' exists already.");
			return;
		}
		URL u = new URL(SourceURL, dest.getName());
		// Written under another name and renamed when complete, so that an interrupted download
		// is not taken for a finished one.
		File part = new File(dest.getPath() + ".part");
		FileOutputStream out = new FileOutputStream(part);
		ProgressMonitorInputStream pm = null;
		try {
			logger.debug("Downloading '" + dest + "'...");
			URLConnection c = u.openConnection();
			pm = new ProgressMonitorInputStream(ParentFrame, "Downloading '" + dest.getName() + "'", c.getInputStream());
			// getContentLength is -1 when the server sends no length, which leaves the monitor
			// without a usable maximum.
			pm.getProgressMonitor().setMaximum(c.getContentLength());
			byte[] data = new byte[8192];
			int n = 0;
			while ((n = pm.read(data)) > 0) {
				out.write(data, 0, n);
			}
		} finally {
			if (pm != null) pm.close();
			out.close();
		}
		Files.move(part.toPath(), dest.toPath());
	}

	/**
	 * Reads the stream to its end in 8192-char chunks and closes it even when reading fails.
	 */
	private static String readString(InputStream in, String charset) throws IOException {
		Reader r = new InputStreamReader(in, charset);
		char[] data = new char[8192];
		StringBuilder buf = new StringBuilder();
		int n = 0;
		try {
			while ((n = r.read(data)) > 0) {
				buf.append(data, 0, n);
			}
		} finally {
			r.close();
		}
		return buf.toString();
	}
	
	/**
	 * Files are fetched in a fixed order: installer, ".sig", license, readme; any failure throws
	 * before an installer is chosen. On other systems update stays null.
	 */
	public void download() throws IOException {
		String tempdir = System.getProperty("java.io.tmpdir");
		System.out.println("tempdir = '" + tempdir + "'");
		File setupFile = new File(tempdir, webVersionFile);
		download(setupFile);
		logger.debug("'" + setupFile + "' downloaded.");
		download(new File(tempdir, webVersionFile + ".sig"));
		File licenseFile = new File(tempdir, webVersionFile + "-license.txt");
		download(licenseFile);
		download(new File(tempdir, webVersionFile + "-readme.txt"));
		
		String sys = System.getProperty("os.name");
		Runnable update = null;
		if (sys.startsWith("Windows")) {
			update = new UpdateWindows(ParentFrame, setupFile.getAbsolutePath());
		} else if (sys.equals("Mac OS X")) {
			update = new UpdateMac(ParentFrame, setupFile.getAbsolutePath());
		}
		// The license is read as UTF-8, unlike the ASCII pointer file.
		String licenseText = readString(new FileInputStream(licenseFile), "UTF-8");
		new LicenseFrame(licenseText, update, getAvailableVersion());
	}
	
    public static void main(String[] args) throws IOException {
    	DownloadUpdate du = check(null);
    	if (du != null) {
    		du.download();
    	}  else {
    		System.out.println("Already up to date.");
    	}
	}


}
