package com.veldatro.android.ndr.models;

import com.veldatro.android.ndr.api.API;

import hirondelle.date4j.DateTime;

import java.util.List;

/**
 * A station's programme guide, in order of time.
 */
public class EPG {
	public List<Program> programs;

	public List<Program> getPrograms() {
		return programs;
	}

	/**
	 * Marks the programme running now and returns its position, or -1 when none runs.
	 */
	public int getCurrentProgramPosition() {
		// "Now" is taken in the zone the server's times are read in.
		DateTime now = DateTime.now(API.parseTimezone);
		int position = -1;
		for (int i = 0; i < programs.size(); i++) {
			Program program = programs.get(i);
			// Start is inclusive and end exclusive. At 14:00, a programme ending at 14:00 is past
			// and one starting at 14:00 is current. If programmes overlap, the last match is
			// returned.
			program.isCurrentProgram = now.gteq(program.start) && now.lt(program.end);
			if (program.isCurrentProgram) {
				position = i;
			}
		}
		return position;
	}
}
