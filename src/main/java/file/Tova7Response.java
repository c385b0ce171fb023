package file;

import data.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * One trial as the data file stores it. Types: 0 padding (no trial), 1 correct response,
 * 2 correct non-response, 3 omission, 4 commission, 5 anticipatory, 6 post-commission correct
 * response, 9 hardware error.
 */
class Tova7Response {
	char target;
	int type;
	int time;
	boolean multiple, interrupt;

	/**
	 * The Response this record stands for. Types 2 and 3 have no times; the others carry the time,
	 * a hardware error only when it has one. The file keeps only the first time, so a multiple
	 * response repeats it as its second.
	 */
	Response toResponse() {
		boolean responded = type == 1 || type == 4 || type == 5 || type == 6 ||
				(type == 9 && (time != 0 || multiple));
		List<Integer> times = new ArrayList<Integer>(2);
		if (responded) {
			times.add(time);
			if (multiple)
				times.add(time);
		}
		// Only type 9 sets the error flag; type 0 becomes a trial with no press.
		return new Response(interrupt, type == 9, times);
	}

	static String responseString(int type) {
		switch (type) {
		case 0: return "no trial";
		case 1: return "correct response";
		case 2: return "correct non-response";
		case 3: return "omission";
		case 4: return "commission";
		case 5: return "anticipatory response";
		case 6: return "post-commission correct response";
		case 9: return "hardware error";
		default: return "unknown type " + type;
		}
	}
}
