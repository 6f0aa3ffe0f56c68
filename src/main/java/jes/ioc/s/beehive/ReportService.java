package jes.ioc.s.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.model.report.Report;
import jes.beehive.model.report.reportdata.ReportData;

import org.springframework.stereotype.Service;

/** Runtime reports (design + definition) and their data. */
@Service
public class ReportService {

	/** The runtime report of a caliber, read from the database (no cache). */
	public Report getReportFromDB(String caliberId) {
		throw new UnsupportedOperationException("Report designer: lists, report and caliber edits, rows, columns, cells, views of the template");
	}

	/** The runtime report in the caliber valid on dataDate. */
	public Report getReport(String reportId, String dataDate) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}

	/** The subsystem's reports valid on a date (keys ssId, dataDate). */
	public List<jes.beehive.entity.design.Report> getAllReports(Map<String, String> paramMap) {
		throw new UnsupportedOperationException("Base value design jobs (ReportBVDesignController, ReportBVDesignService)");
	}

	public ReportData buildReportDataNoCache(Report report, String dataDate, String bankId, Map<String, String> conditionMap) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}

	public ReportData getReportData(String reportId, String dataDate, String bankId) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}

	public void deleteReportData(String dataDate, String bankId, String tableName) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}

	/** The values by "rowId#colId", the keys of the published entry form. */
	public Map<String, String> reportDataToViewData(ReportData reportData) {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}

	public void clearRaportCache() {
		throw new UnsupportedOperationException("Formulas: the engine, saving with a test, previews, release");
	}
}
