/*
 * Base for reading a design grid back out of a sheet. The public setInfoTo walks every design row
 * against every design column and reads the cell at their 1-based real positions. It passes that
 * text, or null for a missing sheet row, to setCellInfo, then calls saveInfo once. Subclasses
 * supply the hooks and saveInfo.
 */
package jes.queen.model;

import java.util.List;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.Poi4ExcelUtil;

import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

/**
 * 导入处理器
 */
public abstract class ImportHandler {

	/**
	 * Private, so subclasses that need the grid keep their own references, as ImportFormula does.
	 */
	private List<Row> rows;

	private List<Col> cols;

	/**
	 * The base setInfoTo calls only setCellInfo; the row and column hooks are left to subclasses
	 * to drive.
	 */
	protected abstract void setRowInfo(Row row, String info);

	protected abstract void setColInfo(Col col, String info);

	protected abstract void setCellInfo(Row row, Col col, String info);

	@Transactional
	protected abstract EasyResult4FormSubmit saveInfo();

	/**
	 * Spring makes no proxy for a handler, so the annotation above takes no effect: a saveInfo
	 * that writes more than once opens its transaction with this manager itself.
	 */
	protected static PlatformTransactionManager transactionManager() {
		return new DataSourceTransactionManager(JdbcSupportDAO.getJdbcTemplate().getDataSource());
	}

	public ImportHandler(List<Row> rows, List<Col> cols) {
		this.rows = rows;
		this.cols = cols;
	}

	public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
		for (Row theRow : rows) {
			for (Col theCol : cols) {
				String info = null;
				org.apache.poi.ss.usermodel.Row row = sheet.getRow(theRow.getRealRowNum() - 1);
				if (row != null) {
					info = Poi4ExcelUtil.getCellValue(row.getCell(theCol.getRealColNum() - 1));
				}
				setCellInfo(theRow, theCol, info);
			}
		}
		return saveInfo();
	}
}
