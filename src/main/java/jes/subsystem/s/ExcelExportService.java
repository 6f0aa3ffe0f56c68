package jes.subsystem.s;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

/**
 * Writes rows as an xlsx download: a header row, then one row per record.
 */
@Service
public class ExcelExportService {

	/** Rows of maps: titles head the columns, fields name the map keys, both in order. */
	public void export(List<Map<String, Object>> datas, HttpServletResponse response, String fileName,
			List<String> titles, List<String> fields) {
		SXSSFWorkbook wb = new SXSSFWorkbook();
		Sheet sheet = wb.createSheet();
		writeRow(sheet, 0, titles);
		for (int i = 0; i < datas.size(); i++) {
			List<Object> values = new ArrayList<Object>();
			for (String field : fields) {
				values.add(datas.get(i).get(field));
			}
			writeRow(sheet, i + 1, values);
		}
		write(response, fileName, wb);
	}

	/** Every column of the query, headed by its label; args are the values of its ? parameters. */
	public void export(String sql, HttpServletResponse response, String fileName, Object... args) {
		export(sql, response, fileName, null, null, args);
	}

	/** The query's columns named by fields (all when null), headed by titles (the labels when null). */
	public void export(String sql, HttpServletResponse response, String fileName, final List<String> titles,
			final List<String> fields, Object... args) {
		final SXSSFWorkbook wb = new SXSSFWorkbook();
		final Sheet sheet = wb.createSheet();
		JdbcSupportDAO.getJdbcTemplate().query(sql, new ResultSetExtractor<Object>() {
			@Override
			public Object extractData(ResultSet rs) throws SQLException {
				ResultSetMetaData md = rs.getMetaData();
				List<String> columns = fields;
				if (columns == null) {
					columns = new ArrayList<String>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						columns.add(md.getColumnLabel(i));
					}
				}
				writeRow(sheet, 0, titles == null ? columns : titles);
				int r = 1;
				while (rs.next()) {
					List<Object> values = new ArrayList<Object>();
					for (String column : columns) {
						values.add(rs.getObject(column));
					}
					writeRow(sheet, r++, values);
				}
				return null;
			}
		}, args);
		write(response, fileName, wb);
	}

	/** Sends the workbook; messages, when any, go on an added sheet "log", one a row. */
	public void writeResponse(HttpServletResponse response, String fileName, XSSFWorkbook wb, ArrayList<String> messages) {
		if (messages != null && !messages.isEmpty()) {
			Sheet log = wb.createSheet("log");
			for (int i = 0; i < messages.size(); i++) {
				log.createRow(i).createCell(0).setCellValue(messages.get(i));
			}
		}
		write(response, fileName, wb);
	}

	private static void writeRow(Sheet sheet, int r, List<?> values) {
		Row row = sheet.createRow(r);
		for (int c = 0; c < values.size(); c++) {
			Object v = values.get(c);
			Cell cell = row.createCell(c);
			if (v instanceof Number) {
				cell.setCellValue(((Number) v).doubleValue());
			} else if (v != null) {
				cell.setCellValue(v.toString());
			}
		}
	}

	private static void write(HttpServletResponse response, String fileName, Workbook wb) {
		try {
			String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
			String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
			wb.write(response.getOutputStream());
			response.flushBuffer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			try {
				wb.close();
			} catch (IOException e) {
				// nothing left to release
			}
			if (wb instanceof SXSSFWorkbook) {
				((SXSSFWorkbook) wb).dispose();
			}
		}
	}
}
