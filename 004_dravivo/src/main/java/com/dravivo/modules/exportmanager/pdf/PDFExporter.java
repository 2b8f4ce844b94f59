package com.dravivo.modules.exportmanager.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.util.LowMemoryOutputStream;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFGrid;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFTextCell;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFTextCellStyle;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates a pdf file and saves it as a dravivo file object.
 */
@Deprecated
public class PDFExporter {
	/**
	 * Generates a pdf file using the provided data and parameters.
	 * 
	 * @param context
	 *            The in use context.
	 * @param component
	 *            The exportmanager local component instance.
	 * @param file
	 *            The file document in which the generated pdf is stored.
	 * @param fileName
	 *            The name of the to be generated file.
	 * @param query
	 *            The Oql query from which the data will be retrieved.
	 * @param headers
	 *            A list of strings that will be used as column names. If null is
	 *            given, the column names will be used by default.
	 * @param columnsPerPage
	 *            An array of integers that represent how many columns should be
	 *            put on each page.
	 * @param columnWidths
	 *            An array of floats containing the column widths of each column
	 *            relative to the other columns.
	 * @param landscape
	 *            If true, the pdf will be generated in the landscape pdf format, if
	 *            false it will be generated in portrait format.
	 * @param marginLeft
	 *            Sets the left page margin in points.
	 * @param marginRight
	 *            Sets the right page margin in points.
	 * @param marginTop
	 *            Sets the top page margin in points.
	 * @param marginBottom
	 *            Sets the bottom page margin in points.
	 * @return The generated file.
	 * @throws CoreException
	 *             Thrown when the given oql query is incorrect or unable to
	 *             retrieve the data table.
	 * 
	 */
	public static IDravivoObject generatePDF(IContext context, LocalComponent component,
			IDravivoObject file, String fileName, String query, List<String> headers, int[] columnsPerPage,
			float[] columnWidths, boolean landscape, float marginLeft, float marginRight,
			float marginTop, float marginBottom) throws CoreException {

		// Retrieve data table.
		IDataTable dataTable = component.core().retrieveOQLDataTable(context, query);

		// Get headers and data from table, and construct an IPDFGrid model that
		// will be used to construct the pdf file.
		PDFGrid grid = new PDFGrid(columnsPerPage, columnWidths);
		// The index walks the schema columns in order and also selects the grid column and the
		// entry in headers, so the grid must have at least as many columns as the query returns.
		int columnIndex = 0;
		for (IDataColumnSchema column : dataTable.getSchema().getColumnSchemas()) {
			// Create the header cell of the column.
			IPDFTextCell headerCell = grid.getColumn(columnIndex).getPDFTextCell(0);

			// Set the header text to either the given header or the schema
			// header.
			if (headers == null) {
				headerCell.setContent(column.getName());
			} else {
				// When headers is given it must hold one entry per result column; a shorter list
				// makes get throw before any pdf is written.
				headerCell.setContent(headers.get(columnIndex));
			}

			// Style the header.
			IPDFTextCellStyle style = headerCell.getStyle();
			// Only the header cell of each column gets the bold style; data cells keep whatever
			// style the grid gives them.
			style.setFontStyle("TimesNewRoman", 12, IPDFTextCellStyle.FontStyle.BOLD, Color.BLACK);
			headerCell.setStyle(style);

			columnIndex++;
		}

		// Set the data cells of the constructed model to the retrieved data.
		int rowIndex = 1;
		// Data rows start at grid row 1 because row 0 of every column holds the header.
		for (IDataRow row : dataTable.getRows()) {

			// Each value is converted with String.valueOf, so a null database value is written as
			// the text "null" rather than an empty cell.
			for (int i = 0; i < row.getSchema().getColumnCount(); i++) {
				// Set the text of the data cells to the retrieved data.
				grid.getColumn(i).getPDFTextCell(rowIndex)
						.setContent(String.valueOf((Object) row.getValue(context, i)));
			}
			rowIndex++;
		}

		// Once the IPDFGrid model has been filled with data, generate the pdf
		// using this model.
		return generatePDF(context, component, file, fileName, grid, landscape, marginLeft, marginRight,
				marginTop, marginBottom);
	}

	/**
	 * Generates a pdf file using the provided grid model and parameters.
	 * 
	 * @param context
	 *            The in use context.
	 * @param component
	 *            The exportmanager local component instance.
	 * @param file
	 *            The file document in which the generated pdf is stored.
	 * @param fileName
	 *            The name of the to be generated file.
	 * @param grid
	 *            The IPDFGrid grid model used to generate the pdf grid.
	 * @param landscape
	 *            If true, the pdf will be generated in the landscape pdf format, if
	 *            false it will be generated in portrait format.
	 * @param marginLeft
	 *            Sets the left page margin in points.
	 * @param marginRight
	 *            Sets the right page margin in points.
	 * @param marginTop
	 *            Sets the top page margin in points.
	 * @param marginBottom
	 *            Sets the bottom page margin in points.
	 * @return The generated file.
	 * @throws CoreException
	 *             Thrown when the given parameters are invalid. E.g.
	 *             the file object is null or it is not a subclass of
	 *             System.FileDocument, or when the pdf could not be generated.
	 * 
	 */
	@SuppressWarnings("resource")
	public static IDravivoObject generatePDF(IContext context, LocalComponent component, IDravivoObject file,
			String fileName, IPDFGrid grid, boolean landscape, float marginLeft, float marginRight,
			float marginTop, float marginBottom) throws CoreException {
		// Check if the given document is valid.
		checkFileObject(file);

		// Initialise a test document
		Document testDocument = landscape ? new Document(PageSize.A4.rotate()) : new Document();
		// The first document is only a measuring pass: tables are laid out on it so their row
		// heights are known before the real document is built with the same page size and margins.
		testDocument.setMargins(marginLeft, marginRight, marginTop, marginBottom);

		// Initialise the list that will contain the final tables
		List<PdfPTable> tables = new ArrayList<PdfPTable>();

		try {
			// Instance a PDFWriter to set up the testDocument.
			LowMemoryOutputStream testOutputStream = new LowMemoryOutputStream();
			// The writer must be attached before open, otherwise the document has nothing to lay
			// the tables out on and row heights stay unknown.
			PdfWriter testDocumentWriter = PdfWriter.getInstance(testDocument, testOutputStream);
			testDocument.open();

			// Construct the tables using the grid, testDocument and tables
			// list.
			constructTables((PDFGrid) grid, testDocument, tables);

			// Calculate row heights
			calculateRowHeights(tables);

			// Close the document
			testDocument.close();
			// The bytes of this pass are thrown away; only the tables list, now holding measured
			// rows, survives into the second document.
			testDocumentWriter.close();
			testOutputStream.close();

		} catch (Exception e) {
			// Any failure while measuring, including a grid that is not a PDFGrid, is wrapped so
			// callers only see a CoreException.
			throw new CoreException("Unable to generate pdf file", e);
		}

		// Initialise a document
		Document document = landscape ? new Document(PageSize.A4.rotate()) : new Document();

		try {
			

			// Margins must match the measuring pass, or the measured row heights would not fit the
			// real page width.
			document.setMargins(marginLeft, marginRight, marginTop, marginBottom);

			// Instance a PDFWriter to set up the document.
			LowMemoryOutputStream outputStream = new LowMemoryOutputStream();
			PdfWriter documentWriter = PdfWriter.getInstance(document, outputStream);
			document.open();

			// Write all the tables to the document. For every table add a new page.
			for (PdfPTable table : tables) {
				document.add(table);
				// Each table fills its own page, so one entry of columnsPerPage gives one page; a
				// table taller than a page continues onto the next ones.
				document.newPage();
			}
			
			// Close the document
			document.close();
			documentWriter.close();
			// The input stream is taken before the output stream is closed, so the stream must
			// still give back the written bytes after close.
			InputStream is = outputStream.getInputStream();
			outputStream.close();

			// Store the tables on the file document.
			component.core().storeFileDocumentContent(context, file, fileName, is);

			// Return the new file.
			return file;

		} catch (Exception e) {
			// A failure while writing or storing is wrapped the same way as in the measuring pass,
			// so the file object may be left without content.
			throw new CoreException("Unable to generate pdf file", e);
		}

	}

	/**
	 * Checks if the given file document is non-null and is a subclass of
	 * system.filedocument.
	 * 
	 * @param file
	 *            The file document to be checked.
	 * @throws CoreException
	 *             If the given file document is null or is not a subclass of
	 *             system.filedocument.
	 */
	private static void checkFileObject(IDravivoObject file) throws CoreException {
		if (file == null) {
			throw new CoreException("File object should not be null");
		}
		// Content can only be stored on an object whose entity is a file document, so the check
		// runs before any pdf work starts.
		if (!file.getMetaObject().isFileDocument()) {
			throw new CoreException("The file object shoul be a subclass of System.FileDocument");
		}
	}

	/**
	 * Constructs a list of tables using the grid model and the provided document
	 * object. Even though the constructed tables are not used in this function, the
	 * tables can be manipulated and the resulting tables will be saved in the
	 * tables list.
	 * 
	 * @param grid
	 *            The IPDFGrid model used to construct the tables.
	 * @param testDocument
	 *            A temporary document, which can be used to manipulate the
	 *            resulting tables.
	 * @param tables
	 *            The list in which the construced tables are saved.
	 * @throws Exception
	 *             Thrown when a table could not be added to the document.
	 */
	private static void constructTables(PDFGrid grid, Document testDocument, List<PdfPTable> tables)
			throws Exception {
		// Get the amount of columns that should be on each page.
		int[] columnsPerPage = grid.getColumnsPerPage();

		// Get the highest amount of rows in the grid model columns.
		int highestRowCount = 0;
		// Columns may have different lengths, so rows are walked up to the longest column and
		// shorter ones are cut short per row.
		for (PDFColumn column : grid.getColumns()) {
			if (column.getRowCount() > highestRowCount) {
				highestRowCount = column.getRowCount();
			}
		}

		// Construct one table containing the data in the grid model
		// for each page and add these tables to the test document.
		int i = 0;
		for (int p = 0; p < columnsPerPage.length; p++) {
			// i is the first grid column of page p, the running sum of the earlier page sizes.
			// With columnsPerPage {3, 2}, page 0 covers columns 0 to 2 and page 1 covers columns 3
			// to 4.
			i = (p != 0) ? i + columnsPerPage[p - 1] : i;
			// j is inclusive, so a page entry of 0 gives an empty width array, and the sum of all
			// entries must not exceed the column count or getColumnWidths throws.
			int j = i + columnsPerPage[p] - 1;

			// Construct a pdf table with the correct column widths.
			float[] columnWidths = new float[j - i + 1];
			for (int k = i; k <= j; k++) {
				columnWidths[k - i] = grid.getColumnWidths()[k];
			}
			// The widths are relative, so only their ratio inside this page matters; {1, 2, 1}
			// gives the middle column half of the table width.
			PdfPTable table = new PdfPTable(columnWidths);

			// Set the data of the constructed table.
			for (int r = 0; r < highestRowCount; r++) {
				for (int c = i; c <= j; c++) {

					// If the current column doesn't have enough rows in the
					// grid model, stop filling this row.
					if (!(r < grid.getColumn(c).getRowCount())) {
						// Once a column runs out of rows, the rest of this row is skipped, and the
						// table fills the gap with cells from the next row.
						break;
					}

					PDFCell pdfCell = grid.getColumn(c).getPDFCell(r);
					PdfPCell styledPDFCell = null;
					// The grid default style is used only when the cell asks for it and the grid
					// has one for that cell type; otherwise the cell styles itself.
					if (pdfCell.hasDefaultStyle && pdfCell instanceof PDFTextCell
							&& grid.getDefaultTextCellStyle() != null) {
						styledPDFCell = grid.getDefaultTextCell(((PDFTextCell) pdfCell));
					} else if (pdfCell.hasDefaultStyle && pdfCell instanceof PDFImageCell
							&& grid.getDefaultImageCellStyle() != null) {
						styledPDFCell = grid.getDefaultImageCell(((PDFImageCell) pdfCell));
					} else {
						styledPDFCell = pdfCell.getStyledCell();
					}

					// A spanning cell covers the next columns too, so c skips them; with colspan 3
					// at column 4, the loop continues at column 7.
					if (pdfCell.getColSpan() > 1) {

						// Get the column span from the pdf cell object.
						styledPDFCell.setColspan(pdfCell.getColSpan());

						// Minus 1 for the colspan, because the first column
						// is already included in the colspan.
						c = c + pdfCell.getColSpan() - 1;
					}

					// Add a pdf cell to the table.
					table.addCell(styledPDFCell);

				}
			}
			// Fill a trailing incomplete row with blank cells, so its cells are written; a
			// complete table gets no extra row.
			table.completeRow();

			// Add the table to the table list.
			tables.add(table);
			// Add the final tables to the document.
			testDocument.add(table);
			// The measuring document must lay each table out like the real one, one table per
			// page, so the heights match.
			testDocument.newPage();
		}

	}

	/**
	 * Calculates the row heights per row in the given list of tables and sets the
	 * adjusted row heights in the correspondingly tables.
	 * 
	 * @param tables
	 *            The list of tables for which the row heights needs to be
	 *            calculated.
	 */
	private static void calculateRowHeights(List<PdfPTable> tables) {
		// Tables split columns of the same grid across pages, so row i on every page belongs to
		// one logical row; taking the largest height per index keeps those rows lined up between
		// pages.
		List<Float> heights = new ArrayList<Float>();
		for (PdfPTable table : tables) {
			for (int i = 0; i < table.size(); i++) {
				// Tables may have different row counts, so the list grows to the longest table and
				// shorter tables only raise the rows they have.
				if (i >= heights.size()) {
					heights.add(table.getRowHeight(i));
				} else if (table.getRowHeight(i) > heights.get(i)) {
					heights.set(i, table.getRowHeight(i));
				}
			}
		}
		for (PdfPTable table : tables) {
			for (int i = 0; i < table.size(); i++) {
				// Every table has its row i counted in the first loop, so heights.get(i) always
				// exists here.
				table.getRow(i).setMaxHeights(heights.get(i));
			}
		}
	}

}
