package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
}
