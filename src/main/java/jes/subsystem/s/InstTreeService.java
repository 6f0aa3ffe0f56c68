package jes.subsystem.s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jes.pub.entity.Inst;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The institution tree (jes_inst) as the signed-in user sees it.
 */
@Service
public class InstTreeService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * The legal persons the user may see: the user's own legal person (the nearest legal person at
	 * or above the user's institution), then every legal person below the user's institution.
	 */
	public List<Inst> getAuthorityLpInstByUserId() {
		List<Inst> result = new ArrayList<Inst>();
		Login login = LoginManager.getLogin();
		if (login == null) {
			return result;
		}
		Map<String, Inst> byId = new HashMap<String, Inst>();
		Map<String, List<Inst>> children = new HashMap<String, List<Inst>>();
		for (Inst inst : jdbcTemplate.query("select INST_ID, INST_NAME, PARENT_INST_ID, LEGAL_PERSON_FLAG from jes_inst order by INST_ID",
				new BeanPropertyRowMapper<Inst>(Inst.class))) {
			byId.put(inst.getInstId(), inst);
			List<Inst> list = children.get(inst.getParentInstId());
			if (list == null) {
				children.put(inst.getParentInstId(), list = new ArrayList<Inst>());
			}
			list.add(inst);
		}
		// up to the own legal person; the depth bound guards against a cycle in the data
		Inst up = byId.get(login.getInstId());
		for (int depth = 0; up != null && depth < byId.size(); depth++) {
			if ("Y".equals(up.getLegalPersonFlag())) {
				result.add(up);
				break;
			}
			up = byId.get(up.getParentInstId());
		}
		// breadth first below the user's institution; seen guards against a cycle in the data
		Set<String> seen = new HashSet<String>();
		LinkedList<String> queue = new LinkedList<String>();
		queue.add(login.getInstId());
		while (!queue.isEmpty()) {
			List<Inst> below = children.get(queue.poll());
			for (int i = 0; below != null && i < below.size(); i++) {
				Inst inst = below.get(i);
				if (seen.add(inst.getInstId())) {
					if ("Y".equals(inst.getLegalPersonFlag()) && !result.contains(inst)) {
						result.add(inst);
					}
					queue.add(inst.getInstId());
				}
			}
		}
		return result;
	}
}
