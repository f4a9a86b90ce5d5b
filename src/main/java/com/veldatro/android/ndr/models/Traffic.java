package com.veldatro.android.ndr.models;

import java.util.ArrayList;
import java.util.List;

public class Traffic {
	public List<TrafficInfo> trafficInfos;

	public List<TrafficInfo> getTrafficInfos() {
		return trafficInfos;
	}

	/** The entries of one category, such as "autobahn"; case is ignored. */
	public List<TrafficInfo> getTrafficInfos(String category) {
		List<TrafficInfo> result = new ArrayList<TrafficInfo>();
		for (TrafficInfo info : trafficInfos) {
			// Entries without a category never match. A null category argument throws.
			if (category.equalsIgnoreCase(info.category)) {
				result.add(info);
			}
		}
		return result;
	}
}
