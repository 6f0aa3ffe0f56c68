package jes.beehive.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.pub.entity.Inst;
import jes.utils.StringUtil;

/**
 * Lists shaped for the pages' choice boxes.
 */
public class ComboxResult {

	/** One item per institution: legalPersonCode (its id) and InstIdAndName ("[id]name"). */
	public static List<Map<String, String>> legalPerson(List<Inst> insts) {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Inst inst : insts) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("legalPersonCode", inst.getInstId());
			item.put("InstIdAndName", StringUtil.idNameText(inst.getInstId(), inst.getInstName()));
			items.add(item);
		}
		return items;
	}
}
