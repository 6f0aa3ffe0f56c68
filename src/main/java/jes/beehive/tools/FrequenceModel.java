package jes.beehive.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.tools.frequence.FrequenceType;

/**
 * The report frequencies for choice boxes: each {key: code, value: name}, e.g. {key: M, value: 月}.
 */
public class FrequenceModel {

	public static List<Map<String, String>> getAllFreqs() {
		List<Map<String, String>> freqs = new ArrayList<Map<String, String>>();
		for (FrequenceType type : FrequenceType.values()) {
			Map<String, String> freq = new HashMap<String, String>();
			freq.put("key", type.name());
			freq.put("value", type.getText());
			freqs.add(freq);
		}
		return freqs;
	}

	/** No subsystem here limits its frequencies, so each subsystem offers them all. */
	public static List<Map<String, String>> getFreqs(String ssId) {
		return getAllFreqs();
	}
}
