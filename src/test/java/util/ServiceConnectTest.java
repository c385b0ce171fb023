/*
 * Checks ServiceConnect against a local PteService. GETLOG followed directly by a file path
 * returns DONE and writes a log that names the command. With nothing listening, the reply is a
 * string that begins with "ERROR - ", not an exception.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import stubs.PteService;

public class ServiceConnectTest {

	@Test
	public void serviceAnswersAndWritesItsLog() throws Exception {
		ServerSocket service = PteService.start(PteService.PORT);
		try {
			File log = File.createTempFile("PTESvc", ".log");
			log.deleteOnExit();
			assertEquals("DONE", new ServiceConnect().SendCommand("GETLOG" + log.getAbsolutePath()));
			assertTrue(new String(Files.readAllBytes(log.toPath())).contains("GETLOG"));
		} finally {
			service.close();
		}
	}

	@Test
	public void nothingListeningGivesAnError() {
		assertTrue(new ServiceConnect().SendCommand("REBOOT").startsWith("ERROR - "));
	}
}
