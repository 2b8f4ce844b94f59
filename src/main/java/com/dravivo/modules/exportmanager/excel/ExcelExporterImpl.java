/*
 * Exports grids of cells to a binary Excel workbook with Apache POI and stores the workbook as the
 * content of a file-document object. One entry point takes ready-made grids. The other runs each
 * OQL query, builds one grid per query with a header row at index 0 and data rows from index 1,
 * and passes those grids to the first. Generation goes sheet by sheet and column by column: it
 * picks a column style, writes each cell with a type-specific value and sizes the column. The
 * finished workbook is then streamed into the file object.
 */
package com.dravivo.modules.exportmanager.excel;

import aQute.bnd.annotation.component.Component;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.core.util.LowMemoryOutputStream;
import com.dravivo.core.CoreException;
import com.dravivo.modules.exportmanager.excel.internal.ExcelExporterDelegate;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCellStyle;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.DateFormatConverter;

@Component
public class ExcelExporterImpl implements ExcelExporterDelegate {

	/**
	 * Validates the target before building anything, so a bad file object fails before any
	 * workbook is generated. The same object is returned after its content is stored.
	 */
	@Override
	public IDravivoObject generateXLS(IContext context, IDravivoObject fileObject, String fileName, List<IExcelGrid> grids) throws CoreException {
		checkFileObject(fileObject);
		LocalComponent component = MxRuntimeImpl.getInstance().getMainComponent();
		HSSFWorkbook workbook = generateWorkbook(component, context, grids);
		storeWorkbook(workbook, component, context, fileObject, fileName);
		return fileObject;
	}

	/**
	 * Creates one sheet per grid in list order, and unnamed grids get POI's default sheet name.
	 * Each grid must be an ExcelGrid and each style an ExcelCellStyle, or the casts throw
	 * ClassCastException.
	 */
	protected static HSSFWorkbook generateWorkbook(LocalComponent component, IContext context, List<IExcelGrid> grids) {
		HSSFWorkbook workbook = new HSSFWorkbook();
		for (IExcelGrid grid : grids) {
			// Create grid (a.k.a Sheet)
			HSSFSheet sheet = grid.getName() == null ? workbook.createSheet() : workbook.createSheet(grid.getName());
			// A missing grid default style falls back to a fresh workbook style. This sheet style
			// is used only for columns that keep their default style.
			HSSFCellStyle defaultSheetStyle = grid.getDefaultStyle() != null ? ((ExcelCellStyle) grid.getDefaultStyle()).getHSSFCellStyle(workbook) : workbook
					.createCellStyle();
			for (ExcelColumn column : ((ExcelGrid) grid).getColumns()) {
				// Create HSSF content
				generateColumn(component, context, column, workbook, sheet, defaultSheetStyle);
			}
		}
		return workbook;
	}

	/**
	 * Rejects a null object, and any object whose meta object is not a file document, with a
	 * CoreException.
	 */
	private void checkFileObject(IDravivoObject file) throws CoreException {
		if (file == null) {
			throw new CoreException("File object should not be null");
		}
		if (!file.getMetaObject().isFileDocument()) {
			throw new CoreException("The file object should be a subclass of System.FileDocument");
		}
	}

	/**
	 * Each query result becomes its own sheet, in query order. When headers are given, the list is
	 * read by column position, so it needs an entry for every result column or get throws.
	 */
	@Override
	public IDravivoObject generateXLS(IContext context, IDravivoObject fileObject, String fileName, List<String> queries, boolean autoWidth, List<String> headers)
			throws CoreException {
		List<IExcelGrid> grids = new ArrayList<IExcelGrid>();

		LocalComponent component = MxRuntimeImpl.getInstance().getMainComponent();
		for (String query : queries) {
			// Execute query
			IDataTable table = component.core().retrieveOQLDataTable(context, query);

			// Create new grid
			ExcelGrid grid = new ExcelGrid();

			// Analyze meta data
			int colnr = 0;
			for (IDataColumnSchema column : table.getSchema().getColumnSchemas()) {
				// Add header to each column
				ExcelColumn excelColumn = grid.getColumn(colnr);
				// Auto-sizing is only switched on here. The measuring happens later in
				// generateColumn, once the cells hold content.
				if (autoWidth) {
					excelColumn.setAutoSizeColumn(true);
				}
				ExcelCell cell = excelColumn.getCell(0);
				if (headers == null) {
					cell.setContent(column.getName());
				} else {
					cell.setContent(headers.get(colnr));
				}
				IExcelCellStyle style = cell.getStyle();
				style.setTextDecoration(true, false, false, false);
				cell.setStyle(style);
				colnr += 1;
			}

			// Write content
			int rownr = 1;
			// A query with no rows still yields a sheet with only the header row.
			for (IDataRow row : table.getRows()) {
				// The column count comes from each row's schema, and getColumn adds any columns
				// that the header loop did not create.
				int count = row.getSchema().getColumnCount();
				for (int i = 0; i < count; i++) {
					ExcelCell excelCell = grid.getColumn(i).getCell(rownr);
					// Every value becomes text, and a null becomes an empty cell.
					Object value = row.getValue(context, i);
					excelCell.setContent(value == null ? "" : String.valueOf(value));
				}
				rownr += 1;
			}
			grids.add(grid);
		}
		return generateXLS(context, fileObject, fileName, grids);
	}

	/**
	 * Chooses the column default style in a fixed order: a date column gets a date-format style, a
	 * column on its default style uses the sheet style, and any other column uses its own style.
	 * Width handling runs after the cells are written, so auto-size measures the real content. A
	 * positive explicit width is applied last and wins over auto-size.
	 */
	private static void generateColumn(LocalComponent component, IContext context, ExcelColumn column, HSSFWorkbook workbook, HSSFSheet sheet,
			HSSFCellStyle defaultSheetStyle) {
		HSSFCellStyle defaultColumnStyle = null;
		if (isDateColumn(column)) {
			defaultColumnStyle = getDateFormatStyle(component, context, column, workbook);
		} else if (column.hasDefaultStyle()) {
			defaultColumnStyle = defaultSheetStyle;
		} else {
			defaultColumnStyle = ((ExcelCellStyle) column.getStyle()).getHSSFCellStyle(workbook);
		}
		sheet.setDefaultColumnStyle(column.getColumnIndex(), defaultColumnStyle);
		for (ExcelCell cell : column.getCells()) {
			generateCell(context, cell, column.getCellType(), workbook, sheet);
		}
		if (column.isAutoSizeColumn()) {
			sheet.autoSizeColumn(column.getColumnIndex());
		}
		short width = column.getWidth();
		if (width > 0) {
			sheet.setColumnWidth(column.getColumnIndex(), width);
		}
	}

	@SuppressWarnings("deprecation")
	private static HSSFCellStyle getDateFormatStyle(LocalComponent component, IContext context, ExcelColumn column, HSSFWorkbook workbook) {
		HSSFCellStyle cellStyle = ((ExcelCellStyle) column.getStyle()).getHSSFCellStyle(workbook);
		// The format comes from the first data cell (index 1) and is converted to an Excel format
		// string for the context's locale, so one date pattern serves the whole column.
		cellStyle.setDataFormat(workbook.createDataFormat().getFormat(
				DateFormatConverter.convert(component.core().getLocale(context), column.getCells().get(1).getDateFormat())));
		return cellStyle;
	}

	private static boolean isDateColumn(ExcelColumn column) {
		// Row 0 is taken as the header, so only the cell at index 1 decides. A column with just a
		// header, or with no cells, is never a date column.
		return column.getCells().size() > 1 && column.getCells().get(1).getCellType() == IExcelCell.CellType.DATE;
	}

	private static void generateCell(IContext context, ExcelCell cell, IExcelCell.CellType cellType, HSSFWorkbook workbook, HSSFSheet sheet) {
		// Rows are created on first use with a 12.75-point height. That height is later raised,
		// never lowered, to the tallest cell in the row.
		HSSFRow row = sheet.getRow(cell.getRow());
		// create row if not exists
		if (row == null) {
			row = sheet.createRow(cell.getRow());
			row.setHeightInPoints(12.75f);
		}
		HSSFCell excelCell = row.getCell(cell.getColumn());
		if (excelCell == null) {
			excelCell = row.createCell(cell.getColumn());
		}
		// A column-level cell type overrides the cell's own type; only a null column type lets the
		// cell decide.
		IExcelCell.CellType prefCellType = cellType == null ? cell.getCellType() : cellType;

		// Empty or null content skips the switch and leaves a blank cell, typed numeric when the
		// type is DATE.
		if (StringUtils.isNotEmpty(cell.getContent())) {
			switch (prefCellType) {
			// Boolean content is kept as its text and is not converted to an Excel boolean.
			case BOOLEAN:
				excelCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				excelCell.setCellValue(new HSSFRichTextString(cell.getContent()));
				break;
			case NUMERIC:
				excelCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
				// Content that parses as a double, such as "12.5", is stored as the number 12.5.
				// Text such as "abc" falls back to a string value in the same cell.
				try {
					excelCell.setCellValue(Double.parseDouble(cell.getContent()));
				} catch (NumberFormatException e) {
					excelCell.setCellValue(new HSSFRichTextString(cell.getContent()));
				}
				break;
			case STRING:
				excelCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				excelCell.setCellValue(new HSSFRichTextString(cell.getContent()));
				break;
			case DATE:
				excelCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
				// A date is parsed with the cell's own date format, and a parse failure is raised
				// as a DravivoRuntimeException that aborts the whole export.
				excelCell.setCellValue(prepareDateValue(context, cell));
				break;
			default:
				break;
			}

		} else {
			if (prefCellType == IExcelCell.CellType.DATE) {
				excelCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
			}
			excelCell.setCellValue((String) null);
		}

		// Cells still on the default style get no explicit style here.
		if (!cell.hasDefaultStyle()) {
			excelCell.setCellStyle(((ExcelCellStyle) cell.getStyle()).getHSSFCellStyle(workbook));
		}

		float height = cell.getHeight();
		if (row.getHeightInPoints() < height) {
			row.setHeightInPoints(height);
		}
	}

	/**
	 * Localized cells use the session's time zone, or the server default when the session has
	 * none. All other cells are read as UTC.
	 */
	private static Date prepareDateValue(IContext context, ExcelCell cell) {
		Date date;
		try {
			date = cell.getDateFormat().parse(cell.getContent());
		} catch (ParseException e) {
			throw new DravivoRuntimeException(e);
		}
		TimeZone zone = null;
		if (cell.shouldLocalize()) {
			zone = context.getSession().getTimeZone();
			if (zone == null)
				zone = TimeZone.getDefault();
		} else {
			zone = TimeZoneUtil.getUTCTimeZone();
		}
		return convertDateToRightTimeZone(date, zone);
	}

	/**
	 * When the display zone is the server default, the date is returned unchanged. Otherwise the
	 * default zone's offset is removed and the display zone's offset is added, with a UTC zone
	 * counting as zero. Example: a default of UTC+1 and a display zone of UTC+3 give −3,600,000 +
	 * 10,800,000 = +7,200,000 ms, a two-hour shift.
	 */
	private static Date convertDateToRightTimeZone(Date date, TimeZone timeDisplayZone) {
		if (timeDisplayZone.getID() == TimeZone.getDefault().getID()) { // Simple use server time..
			return date;
		} else {
			int offset = 0;
			if (TimeZone.getDefault().getID() != TimeZoneUtil.getUTCTimeZone().getID()) {
				offset -= TimeZone.getDefault().getOffset(date.getTime());
			}
			if (timeDisplayZone.getID() != TimeZoneUtil.getUTCTimeZone().getID()) {
				offset += timeDisplayZone.getOffset(date.getTime());
			}
			return new Date(date.getTime() + offset);
		}
	}

	/**
	 * Writes the workbook into a LowMemoryOutputStream rooted at the configured temp path and
	 * takes its input stream before closing it. That stream goes to the core, which stores it as
	 * the file's content. An IOException becomes a CoreException.
	 */
	private static void storeWorkbook(HSSFWorkbook workbook, LocalComponent component, IContext context, IDravivoObject fileObject, String fileName)
			throws CoreException {
		try {
			LowMemoryOutputStream oos = new LowMemoryOutputStream(component.configuration().getTempPath());
			workbook.write(oos);
			InputStream is = oos.getInputStream();
			oos.close();
			component.core().storeFileDocumentContent(context, fileObject, fileName, is);
		} catch (IOException e) {
			throw new CoreException(e);
		}
	}

	/**
	 * Grids passed to the first generateXLS overload should come from here, since workbook
	 * generation casts them to ExcelGrid.
	 */
	@Override
	public IExcelGrid createExcelGrid() {
		return new ExcelGrid();
	}

}
