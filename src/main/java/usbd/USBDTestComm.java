/*
 * Command-line exercise of a USBD device that never exits on its own. Each pass builds a fixed
 * subject and test record and starts a session. It switches mux and amux, screens and tones with
 * one-second pauses, then prints the serial number, user type, session types, attached devices and
 * keyspace offsets. It runs a practice session until its status leaves PROGRESS and prints the
 * remaining credits. Only an exception ends the loop, and it is shown in an ExceptionDialog.
 */
package usbd;

import data.SubjectInfo;
import data.TestInfo;

import java.util.Calendar;
import java.util.Vector;

import ui.ExceptionDialog;

public class USBDTestComm {
	public static void main(String[] args) {
		try {
			// One USBD instance is reused for every pass of the loop.
			USBD usbd1=new USBD();
			while(true) {
			
			Calendar cal = Calendar.getInstance();
			SubjectInfo si = new SubjectInfo();
			si.setSubject(3333);
			si.setBirthDate(cal);
			
			TestInfo info = new TestInfo();
			info.setSerial("3333333");
			info.setSubject(si);
			info.setFormat(0);
			info.setDate(Calendar.getInstance());
			
			usbd1.newSession(info);
			
			usbd1.mux(true);
			Thread.sleep(1000);
			usbd1.toneTarget();
			Thread.sleep(1000);
			usbd1.amux(false);
			Thread.sleep(1000);
			usbd1.screen(USBD.ScreenTypes.TEST_0x55_SCREEN_TYPE);
			Thread.sleep(1000);
			usbd1.screen(USBD.ScreenTypes.TOVA_LOGO_SCREEN_TYPE);
			Thread.sleep(1000);
			usbd1.amux(true);
			Thread.sleep(1000);
			usbd1.toneOff();
			
			String serial = usbd1.getSerialNumber();
			System.out.println("Serial: "+serial);

			USBD.UserType type = usbd1.getUserType();
			System.out.println("User: "+type);
			
			String[] sessionTypes = usbd1.getSessionTypes();
			System.out.print("Session Types: ");
			for(String q:sessionTypes) System.out.print(q+",");
			System.out.println();
			
			Vector<USBD.DeviceVersion> attachedList = usbd1.getAttachedDeviceList();
			for (USBD.DeviceVersion dev : attachedList)
				System.out.println("Attached device: "+dev);
			
			usbd1.stop();
			usbd1.resume();
			
			usbd1.mux(true);
			
			usbd1.mux(false);
			
			usbd1.mux(true);
			
			Vector<String> offsets = usbd1.getKeyspaceOffsets();
			System.out.println("offsets are " + offsets);
			
			usbd1.newPracticeSession(info);
			usbd1.getSession();
			usbd1.startPracticeSession("usbd");
			while (usbd1.getStatusSessionStatus()==USBD.SessionStatus.PROGRESS) Thread.sleep(1000);
			long credits = usbd1.getRemainingCredits();
			System.out.println("Remaining credits are: " + credits);

			}
		} catch (Exception e) {
			new ExceptionDialog(e);
		}
	}
}
