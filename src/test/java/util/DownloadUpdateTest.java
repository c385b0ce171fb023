/*
 * Checks the update check and download against an HTTP site started locally on UpdateSite.PORT,
 * serving a chosen version. A newer version is offered, and the installed version yields null. A
 * download cut off by stopping the site fails with IOException and succeeds once the site is back.
 * Each test stops its site in finally so the port is free for the next.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateSite;

/** The update check against the update site stand-in at the address in updates.properties. */
public class DownloadUpdateTest {

	@Test
	public void newerVersionIsOffered() throws Exception {
		HttpServer site = UpdateSite.start(UpdateSite.PORT, "8.1");
		try {
			assertEquals("8.1", DownloadUpdate.check(null).getAvailableVersion());
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void installedVersionIsNotOffered() throws Exception {
		HttpServer site = UpdateSite.start(UpdateSite.PORT, DownloadUpdate.getCurrentVersion());
		try {
			assertNull(DownloadUpdate.check(null));
		} finally {
			site.stop(0);
		}
	}

	/** A download broken off by the site going away is fetched again, not taken for a finished one. */
	@Test
	public void interruptedDownloadIsFetchedAgain() throws Exception {
		File dir = Files.createTempDirectory("update").toFile();
		String tmp = System.getProperty("java.io.tmpdir");
		// The check looks for the file under java.io.tmpdir, so it points at a fresh directory
		// here; the old value is restored in finally.
		System.setProperty("java.io.tmpdir", dir.getPath());
		HttpServer site = UpdateSite.start(UpdateSite.PORT, "8.1");
		try {
			DownloadUpdate du = DownloadUpdate.check(null);
			// With the site stopped after the check, the first download must throw IOException.
			site.stop(0);
			try {
				du.download();
				fail("downloaded with the site gone");
			} catch (IOException expected) {
			}
			site = UpdateSite.start(UpdateSite.PORT, "8.1");
			du.download();
			// The second attempt must fetch the whole 65536-byte file rather than keep what the
			// first left behind.
			assertEquals(65536, new File(dir, "Setup_8.1.exe").length());
		} finally {
			site.stop(0);
			System.setProperty("java.io.tmpdir", tmp);
			// Any windows left open are disposed so they do not outlive the test.
			for (Window w : Window.getWindows()) w.dispose();
		}
	}
}
