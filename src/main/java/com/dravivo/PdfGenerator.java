package com.dravivo;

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
 * Utility class to provide functionality for generating PDF objects (IDravivoObjects which are of type FileDocument.) 
 */
@Deprecated
public class PdfGenerator {
    /**
     * Updates a PDF document from the result of a query.
     * 
     * If the query result returns 0 rows, only the header row is rendered. This header row contains the column names. 
     * 
     * 
     * @param context the context
     * @param coreComponent the coreComponent
     * @param fileDocument the fileDocument which should be updated
     * @param filename the filename of the PDF
     * @param query the OQL query
     * @param propertyMapping an override of the names of the properties. Can be null
     * @param groupSizes column groups corresponding to sites of the paper pages
     * @param relativeWidths an array of relative widths (at least one entry for each column)
     * @param landscape true for landscape, false for portrait
     * @param marginLeft the marges of the PDF measured from the left side of the sheet.
     * @param marginRight the marges of the PDF measured from the right side of the sheet.
     * @param marginTop the marges of the PDF measured from the top side of the sheet.
     * @param marginBottom the marges of the PDF measured from the bottom side of the sheet.
     * @return an updated fileDocument
     * @throws CoreException
     */
	public static IDravivoObject generateFromQuery(IContext context, LocalComponent coreComponent,
			IDravivoObject fileDocument, String filename, String query, List<String> propertyMapping, int[] groupSizes, float[] relativeWidths, boolean landscape, float marginLeft, float marginRight, float marginTop, float marginBottom) throws CoreException{
		
		// Execute the oql
		IDataTable dt = coreComponent.core().retrieveOQLDataTable(context, query);
		
		// Create a grid
		PdfGrid grid = new PdfGrid(groupSizes, relativeWidths);
		
		// Retieve the schema from the data table
		int i = 0;
		// Row 0 of each column holds the header, so data rows start at 1 below.
		for(IDataColumnSchema ds: dt.getSchema().getColumnSchemas()){
			
			IPDFTextCell titlecell = grid.ensureColumn(i).getPDFTextCell(0);
			// Use props if filled instead of the schema names
			String cellName = (propertyMapping == null ? ds.getName() : propertyMapping.get(i));
			titlecell.setContent(cellName);
			
			//Default style
			IPDFTextCellStyle style = titlecell.getStyle();
			style.setFontStyle("TimesNewRoman", 12f, IPDFTextCellStyle.FontStyle.BOLD, Color.BLACK);
			titlecell.setStyle(style);
			
			i++;
		}
		
		// Retrieve the rows from the data table
		int j = 1;
		for(IDataRow dr: dt.getRows()){
			for(int k = 0; k < dr.getSchema().getColumnCount(); k++){
				// A null value becomes an empty cell.
				Object value = dr.getValue(context, k);
				grid.ensureColumn(k).getPDFTextCell(j).setContent(value == null ? "" : String.valueOf(value));
			}
			j++;
		}
		
		// Generate file
		return generatePdf(context, coreComponent, fileDocument, filename, grid, landscape, marginLeft, marginRight, marginTop, marginBottom);
	}
	
    /**
     * Updates a PDF document in a fileDocument IDravivoObject.
     * 
     * @param context the context
     * @param coreComponent the coreComponent
     * @param fileObject the fileDocument which should be updated
     * @param filename the filename of the PDF
     * @param grid the PDFTable model
     * @param landscape true for landscape, false for portrait
     * @param marginLeft the marges of the PDF measured from the left side of the sheet.
     * @param marginRight the marges of the PDF measured from the right side of the sheet.
     * @param marginTop the marges of the PDF measured from the top side of the sheet.
     * @param marginBottom the marges of the PDF measured from the bottom side of the sheet.
     * @return an updated fileDocument
     * @throws CoreException
     */
	public static IDravivoObject generatePdf(IContext context, LocalComponent coreComponent,
			IDravivoObject fileObject, String filename, IPDFGrid grid, boolean landscape, float marginLeft, float marginRight, float marginTop, float marginBottom)
					throws CoreException {
		validateFileObject(fileObject);
		
		// Setup the initial document at the correct orientation in order for the tables part to work
		Document doc = (landscape ? new Document(PageSize.A4.rotate()) : new Document());

		doc.setMargins(marginLeft, marginRight, marginTop, marginBottom);
		List<PdfPTable> allTables = new ArrayList<PdfPTable>();
		// This first pass renders to a throwaway stream only so the tables get laid out and their
		// row heights become known.
		try {
			// Sizing for tables
			LowMemoryOutputStream baos = new LowMemoryOutputStream();
			
			PdfWriter writer = PdfWriter.getInstance(doc, baos);
			doc.open();
			
			// Call the table separation method
			addTables((PdfGrid) grid, doc, allTables);
			// Heights are equalized after layout, so the rows line up across the pages of
			// different column groups.
			equalizeRowHeights(allTables);
			
			doc.close();
			writer.close();

			baos.close();
		} catch (Exception e) {
			throw new CoreException("Unable to generate pdf file", e);
		}
		
		// (Re)Instantiate the document object so that the current landscape or portrait instance is used
		// But here orientation is the same as prior added items, so tables will be shown as desired.
		doc = (landscape ? new Document(PageSize.A4.rotate()) : new Document());
		
		// The second pass writes the equalized tables into the stream that is actually stored.
		try{
			
			doc.setMargins(marginLeft, marginRight, marginTop, marginBottom);
			LowMemoryOutputStream baos = new LowMemoryOutputStream();
			
	        PdfWriter writer = PdfWriter.getInstance(doc, baos);
	        
	        doc.open();
	        for(PdfPTable pdftable: allTables){
	        	doc.add(pdftable);
	        	// Each column group goes on its own page.
	        	doc.newPage();
	        }
	        
	        doc.close();
	        writer.close();
        
	        // The input stream is taken before closing the output stream, in that order.
	        InputStream is = baos.getInputStream();
	        baos.close();
	        coreComponent.core().storeFileDocumentContent(context, fileObject, filename, is);
        }
        catch(Exception e)
        {
            throw new CoreException("Unable to generate pdf file", e);
        }
        return fileObject;
	}
	
	private static void validateFileObject(IDravivoObject fileObject)
			throws CoreException
			{
		if(fileObject == null)
			throw new CoreException("File object should not be null");
		boolean isFileObject = fileObject.getMetaObject().isFileDocument();
		if(!isFileObject)
			throw new CoreException("The file object shoul be a subclass of System.FileDocument");
		else
			return;
	}
	
	private static void addTables(PdfGrid grid, Document doc, List<PdfPTable> allTables) throws Exception {
		int[] groupSizes = grid.getGroupSizes();
		// The longest column gives the number of rows.
		int rowCount = 0;
		for(GridColumn column : grid.getColumns())
		{
			if(column.getCellCount() > rowCount)
				rowCount = column.getCellCount(); 
		}

		// Now create a new PdfTable for each group of columns
		int columnTracker = 0;
		// Each group is one table; groupSizes {2,3} gives columns 0-1 and 2-4.
		for (int j = 0; j < groupSizes.length; j++) {
			if(j != 0)
				columnTracker += groupSizes[j-1];
			int startColumn = columnTracker;
			int endColumn = columnTracker + groupSizes[j] - 1;
			float[] currentWidths = new float[endColumn - startColumn + 1];
			for(int k = startColumn; k <= endColumn; k++) {
				// relativeWidths needs an entry for every column covered by the groups, or this
				// throws.
				currentWidths[k-startColumn] = grid.getRelativeWidths()[k]; 
			}
			
			PdfPTable table = new PdfPTable(currentWidths);
			for(int i = 0; i < rowCount; i++)
			{
				int k = startColumn;
				do {
					// The loop stops at the group's last column or at the first column that is
					// shorter than row i, so later cells of that row are dropped.
					if(k > endColumn || i >= grid.ensureColumn(k).getCellCount()) {
						break;
					}
					
					com.dravivo.AbstractPdfCell cell = grid.ensureColumn(k).getCell(i);
					PdfPCell pdfCell = null;
					// A cell given its own style has visible set to false and keeps that style;
					// otherwise the grid default replaces it.
					if(cell.visible && cell instanceof TextCell &&
							grid.getDefaultTextCellStyle() != null) {
						pdfCell = grid.renderTextCell((TextCell) cell);
					} else if(cell.visible && cell instanceof ImageCell &&
							grid.getDefaultImageCellStyle() != null) {
						pdfCell = grid.renderImageCell((ImageCell) cell);
					} else {
						pdfCell = cell.toPdfCell();
					}
					
					int colSpan = cell.getColSpan();
					if(colSpan > 1) {
						pdfCell.setColspan(cell.getColSpan());
						// Columns covered by the span are skipped so their cells are not added
						// twice.
						k += colSpan - 1;
					}
						table.addCell(pdfCell);
				}
				while(++k > 0);
			}
			// A trailing incomplete row is filled with blank cells; a complete table gets no extra row.
			table.completeRow();
			allTables.add(table);
			doc.add(table);
			doc.newPage();
		}
	}

	/**
	 * Sets each row of every table to the maximum height of that row over all tables
	 */
	private static void equalizeRowHeights(List<PdfPTable> allTables) {
		List<Float> maxHeights = new ArrayList<Float>();
		
		// First find the max length over all PdfTables
		for(PdfPTable mainTable : allTables) {
			// Rows are matched by index, so row i means the same data row in every table.
			for(int i = 0; i < mainTable.size(); i++) {
				if(i >= maxHeights.size()) {
					maxHeights.add(mainTable.getRowHeight(i));
				} else {
					if(mainTable.getRowHeight(i) > maxHeights.get(i)) {
						maxHeights.set(i, mainTable.getRowHeight(i));
					}
				}
			}
		}
		
		// Now re-iterate over all tables and set all heights to the max
		for(PdfPTable mainTable : allTables) {
			for(int i = 0; i < mainTable.size(); i++) {
				// A row past the end of a shorter table still finds an entry, since maxHeights
				// spans the longest table.
				mainTable.getRow(i).setMaxHeights(maxHeights.get(i));
			}
		}
		
	}
}
