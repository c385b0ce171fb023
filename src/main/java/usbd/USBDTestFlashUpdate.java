/*
 * Updates USBD firmware from a fixed relative file path: it clears the temporary flash space,
 * waits three seconds, then loads, validates and applies the image.
 */
package usbd;

import java.io.File;

import ui.ExceptionDialog;

public class USBDTestFlashUpdate {

	public static void main(String[] args) {
		try {
			USBD usbd1 = new USBD();
			File newFirmwareFile = new File("../usbd/usbd/src/usbd.update.usbd.cksumed.bin");
			usbd1.clearflashfirmwaretempspace();
			Thread.sleep(3000);
			usbd1.loadflashfirmwareupdate(newFirmwareFile);
			usbd1.validatenewfirmwareimage(newFirmwareFile);
			usbd1.updateFirmware(newFirmwareFile);
			} catch (Exception e) {
				new ExceptionDialog(e);
			}		
	}

}
