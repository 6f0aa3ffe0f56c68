package jes.ioc.s.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.Operate;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcResult;

import org.springframework.stereotype.Service;

/** The operates (beehive_operate) and running an operate's formulas over report data. */
@Service
public class ReportOperateService {

	public List<Operate> getAllOperateList() {
		throw new UnsupportedOperationException("Report designer: lists, report and caliber edits, rows, columns, cells, views of the template");
	}

	/** The operates a preview can run (all = false) or all of them. */
	public List<Operate> getOperateList(boolean all) {
		throw new UnsupportedOperationException("Report designer: lists, report and caliber edits, rows, columns, cells, views of the template");
	}

	/** The operates by operId. */
	public Map<String, Operate> getAllOperateMap() {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}

	public ReportData calc(String operId, Report report, String dataDate, String bankId, boolean save) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}

	/** The failed verify formulas. */
	public Map<String, CalcResult> verify(String operId, Report report, String dataDate, String bankId, boolean save) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}
}
