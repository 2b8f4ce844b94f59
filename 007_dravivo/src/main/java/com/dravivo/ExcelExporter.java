/*
 * Builds an HSSF (.xls) workbook from grids of columns and cells and stores it as the content of a
 * file document object. Each grid becomes one sheet and each column is written with writeColumn,
 * which picks a column style and then writes every cell with writeCell. exportOqlToFileDocument
 * fills grids from OQL queries: row 0 holds the header and data starts at row 1, which is why date
 * detection and date formats read the cell at index 1. Grids, columns and styles are cast to
 * ExcelGrid, ExcelColumn and ExcelCellStyle, so other interface implementations cannot be passed
 * in. Date cells are parsed with each cell's own DateFormat and shifted to the session time zone
 * or to UTC.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.util.LowMemoryOutputStream;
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
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.util.DateFormatConverter;

public class ExcelExporter {

	/**
	 * The object is checked before any workbook is built, so an invalid target fails early with a
	 * CoreException. The same histObj is returned once its content has been stored.
	 */
	public static IDravivoObject writeWorkbookToFileDocument(LocalComponent component, IContext context, IDravivoObject histObj, String extension, List<IExcelGrid> grids) throws CoreException {
		validateFileDocument(histObj);

		HSSFWorkbook wb = createWorkbook(component, context, grids);
		storeWorkbook(wb, component, context, histObj, extension);
		return histObj;
	}

	/**
	 * Sheets are created in list order, one per grid. A grid without a name gets a sheet name
	 * chosen by POI.
	 */
	public static HSSFWorkbook createWorkbook(LocalComponent component, IContext context, List<IExcelGrid> grids) {
		HSSFWorkbook wb = new HSSFWorkbook();
		for (IExcelGrid grid : grids) {
			HSSFSheet sheet;
			if (grid.getName() == null) {
				sheet = wb.createSheet();
			} else {
				sheet = wb.createSheet(grid.getName());
			}

			HSSFCellStyle stdstyle;
			// ExcelGrid.getDefaultStyle creates a style on demand and so never returns null, which
			// means an ExcelGrid always takes this branch. The resulting stdstyle is shared by
			// every column of this sheet that keeps the default style.
			if (grid.getDefaultStyle() != null) {
				stdstyle = ((ExcelCellStyle) grid.getDefaultStyle()).createHssfStyle(wb);
			} else {
				stdstyle = wb.createCellStyle();
			}

			// The grid must be an ExcelGrid, or this cast throws a ClassCastException.
			List<ExcelColumn> cols = ((ExcelGrid) grid).getColumns();
			for (ExcelColumn col : cols) {
				writeColumn(component, context, col, wb, sheet, stdstyle);
			}

		}
		return wb;
	}

    /**
     * Throws a CoreException for null and for objects whose meta object is not a file document.
     */
    private static void validateFileDocument(IDravivoObject histObj) throws CoreException {
        if (histObj == null) {
            throw new CoreException("File object should not be null");
        }
        if (!histObj.getMetaObject().isFileDocument()) {
            throw new CoreException("The file object should be a subclass of System.FileDocument");
        }
    }

    /**
     * Runs each query and turns it into its own grid, in list order. The columns are taken from
     * the result schema, and row 0 gets either the schema column names or, when captions is not
     * null, the caption at the same position. The captions list therefore needs at least as many
     * entries as there are columns. When larger is true, every header column is marked for
     * auto-sizing.
     */
    public static IDravivoObject exportOqlToFileDocument(LocalComponent component, IContext context, IDravivoObject histObj, String extension, List<String> oqls, boolean larger, List<String> captions) throws CoreException {
        List<IExcelGrid> grids = new ArrayList<>();
        for (String oql : oqls) {
            IDataTable table = component.core().retrieveOQLDataTable(context, oql);
            ExcelGrid grid = new ExcelGrid();
            int i = 0;
            for (final IDataColumnSchema schema : table.getSchema().getColumnSchemas()) {
                ExcelColumn column = grid.getOrCreateColumn(i);
                if (larger) {
                    column.setAutoSizeColumn(true);
                }
                ExcelCell cell = column.getOrCreateCell(0);
                if (captions == null) {
                    cell.setContent(schema.getName());
                } else {
                    cell.setContent(captions.get(i));
                }
				IExcelCellStyle style = cell.getStyle();
                // Only header cells get this decoration; data cells keep their default style.
                style.setTextDecoration(true, false, false, false);
                cell.setStyle(style);
                i++;
            }
            // i now counts data rows starting at 1, because row 0 holds the header.
            i = 1;
            for (final IDataRow row : table.getRows()) {
                // The column count comes from each row's own schema, and getOrCreateColumn adds
                // any column that the header loop did not create.
                int count = row.getSchema().getColumnCount();
                for (int j = 0; j < count; j++) {
                    ExcelColumn column = grid.getOrCreateColumn(j);
                    Object value = row.getValue(context, j);
                    ExcelCell cell = column.getOrCreateCell(i);
                    // null values become empty cells.
                    String content = value == null ? "" : String.valueOf(value);
                    cell.setContent(content);
                }

                i++;
            }
            grids.add(grid);
            
        }
        return ExcelExporter.writeWorkbookToFileDocument(component, context, histObj, extension, grids);
    }

    /**
     * A column style is chosen in this order: a date style if the column holds dates, then the
     * sheet's shared default style, and otherwise a new style built from the column's own style. A
     * date column therefore gets its own style even when useDefaultStyle is true.
     */
    private static void writeColumn(LocalComponent component, IContext context, ExcelColumn col, HSSFWorkbook wb, HSSFSheet sheet, HSSFCellStyle stdstyle) {

        HSSFCellStyle style;
        if (isDateColumn(col)) {
            style = createDateStyle(component, context, col, wb);
        } else if (col.getUseDefaultStyle()) {
            style = stdstyle;
        } else {
            style = ((ExcelCellStyle) col.getStyle()).createHssfStyle(wb);
        }

        sheet.setDefaultColumnStyle(col.getColumnIndex(), style);

        List<ExcelCell> cells = col.getCells();
        for (ExcelCell cell : cells) {
            writeCell(context, cell, col.getCellType(), wb, sheet);
        }

        // Auto-sizing runs after the cells are written so that it can measure their contents. A
        // positive explicit width is applied afterwards and overrides it; POI counts this width in
        // 1/256ths of a character.
        if (col.getAutoSizeColumn()) {
            sheet.autoSizeColumn(col.getColumnIndex());
        }

        short width = col.getWidth();
        if (width > 0) {
            sheet.setColumnWidth(col.getColumnIndex(), width);
        }
    }

    /**
     * The style is built from the column style, and its number format is converted from the
     * DateFormat of the cell at index 1 for the locale of the current context. isDateColumn has
     * already ensured that this cell exists.
     */
    private static HSSFCellStyle createDateStyle(LocalComponent component, IContext context, ExcelColumn col, HSSFWorkbook wb) {
        HSSFCellStyle dateStyle = ((ExcelCellStyle) col.getStyle()).createHssfStyle(wb);

        Locale locale = component.core().getLocale(context);
        DataFormat format = wb.createDataFormat();
        ExcelCell cell = col.getCells().get(1);
        String formatStr = DateFormatConverter.convert(locale, cell.getDateFormat());
        dateStyle.setDataFormat(format.getFormat(formatStr));
        return dateStyle;
    }

    /**
     * A column counts as a date column only if it has at least two cells and the cell at index 1
     * has type DATE. The size check keeps get(1) in range, and a header-only column never counts
     * as a date column.
     */
    private static boolean isDateColumn(ExcelColumn col) {
        boolean isDateColumn = false;
        if (col.getCells().size() > 1) {
            isDateColumn = col.getCells().get(1).getCellType() == IExcelCell.CellType.DATE;
        }
        return isDateColumn;
    }

    /**
     * Creates the POI row and cell on first use, and a new row starts at 12.75 points. Content is
     * written according to the effective cell type. The row height afterwards only grows to the
     * tallest cell written into it and never shrinks.
     */
    private static void writeCell(IContext context, ExcelCell cell, IExcelCell.CellType colCellType, HSSFWorkbook wb, HSSFSheet sheet) {

        HSSFRow row = sheet.getRow(cell.getColumn());
        if (row == null) {
            row = sheet.createRow(cell.getColumn());
            row.setHeightInPoints((float) 12.75);
        }

        HSSFCell excelcel = row.getCell(cell.getRow());
        if (excelcel == null) {
            excelcel = row.createCell(cell.getRow());
        }

        // A type set on the column overrides the type of each cell. For example, a column set to
        // NUMERIC writes every non-empty cell as a number, whatever type the cell has.
        IExcelCell.CellType cellType = (colCellType == null ? cell.getCellType() : colCellType);

        if (StringUtils.isNotEmpty(cell.getContent())) {
            switch (cellType) {
                case BOOLEAN:
                    // Boolean cells are written as plain text, not as Excel boolean values.
                    excelcel.setCellType(HSSFCell.CELL_TYPE_STRING);
                    excelcel.setCellValue(new HSSFRichTextString(cell.getContent()));
                    break;
                case NUMERIC:
                    excelcel.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                    double parsed;

                    try {
                        // For example, "12.5" is stored as the number 12.5, while "abc" throws
                        // NumberFormatException and is stored as text instead.
                        parsed = Double.parseDouble(cell.getContent());
                        excelcel.setCellValue(parsed);
                    } catch (NumberFormatException e) {
                        excelcel.setCellValue(new HSSFRichTextString(cell.getContent()));
                    }

                    break;
                case STRING:
                    excelcel.setCellType(HSSFCell.CELL_TYPE_STRING);
                    excelcel.setCellValue(new HSSFRichTextString(cell.getContent()));
                    break;
                case DATE:
                    excelcel.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                    // A parse failure surfaces as a DravivoRuntimeException and aborts the whole
                    // export.
                    Date dateValue = parseCellDate(context, cell);
                    excelcel.setCellValue(dateValue);
                    break;
				default:
					break;
            }
        } else {

            // Empty cells are written blank. Empty DATE cells get the numeric type first.
            if (cellType == IExcelCell.CellType.DATE) {
                excelcel.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
            }
            //According to the POI API setCellValue from a null is the same thing as doing setBlank()
            excelcel.setCellValue((String) null);
        }

        // Each cell with its own style creates a new HSSF style in the workbook, so styles are not
        // shared between cells.
        if (!cell.isDefaultStyle()) {
            ExcelCellStyle style = (ExcelCellStyle) cell.getStyle();
            excelcel.setCellStyle(style.createHssfStyle(wb));
        }
        float height = cell.getHeight();
        if (row.getHeightInPoints() < height) {
            row.setHeightInPoints(height);
        }
    }

    /**
     * Parses the content with the cell's own DateFormat. Cells that should be localized use the
     * session time zone, or the JVM default if the session has none; all other cells use UTC.
     */
    private static Date parseCellDate(IContext context, ExcelCell cell) {
        Date dateValue;
        try {
            dateValue = cell.getDateFormat().parse(cell.getContent());
        } catch (ParseException e) {
            throw new DravivoRuntimeException(e);
        }

        TimeZone timeZone;
        if (cell.shouldLocalize()) {
            timeZone = context.getSession().getTimeZone();
            if (timeZone == null) {
                timeZone = TimeZone.getDefault();
            }
        } else {
            timeZone = TimeZoneUtil.getUTCTimeZone();
        }

        dateValue = convertTimeZone(dateValue, timeZone);
        return dateValue;
    }

    /**
     * Shifts the instant by the target zone offset minus the JVM default offset. UTC is skipped on
     * either side because its offset is zero. Example: with a JVM default of UTC and a session
     * offset of +2h, diff is +7,200,000 ms, so 10:00 becomes 12:00. No shift is applied when the
     * target zone is the JVM default zone.
     */
    private static Date convertTimeZone(Date date, TimeZone sessionTimeZone) {
        Date dateValue = date;
        if (sessionTimeZone.getID() != TimeZone.getDefault().getID()) {
            int diff = 0;
            if (TimeZone.getDefault().getID() != TimeZoneUtil.getUTCTimeZone().getID()) {
                diff -= TimeZone.getDefault().getOffset(date.getTime());
            }
            if (sessionTimeZone.getID() != TimeZoneUtil.getUTCTimeZone().getID()) {
                diff += sessionTimeZone.getOffset(date.getTime());
            }
            dateValue = new Date(date.getTime() + diff);
        }
        return dateValue;
    }

    /**
     * Writes the workbook into a LowMemoryOutputStream under the configured temp path. The input
     * stream is taken from it before it is closed, and that stream is then stored as the file
     * document content with the given extension. Any IOException is rethrown as a CoreException.
     */
    private static void storeWorkbook(HSSFWorkbook wb, LocalComponent component, IContext context, IDravivoObject histObj, String extension) throws CoreException {
        try {
            LowMemoryOutputStream fos = new LowMemoryOutputStream(component.configuration().getTempPath());
            wb.write(fos);
            InputStream inputStream = fos.getInputStream();
            fos.close();
            component.core().storeFileDocumentContent(context, histObj, extension, inputStream);
        } catch (IOException e) {
            throw new CoreException(e);
        }
    }
	
	
	
}
