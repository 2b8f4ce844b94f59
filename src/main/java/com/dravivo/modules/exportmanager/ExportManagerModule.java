/*
 * Static entry points for exports: grid factories, plus overloads that build spreadsheets through
 * ExcelExporter and PDFs through PdfGenerator. Most overloads only wrap a single grid or query in
 * a one-element list, or fill in default margins, and then delegate. The PDF overloads take the
 * component from the context's session, so the context must have one.
 */
package com.dravivo.modules.exportmanager;

import com.dravivo.PdfGenerator;
import com.dravivo.PdfGrid;
import com.dravivo.core.CoreException;
import com.dravivo.modules.exportmanager.excel.ExcelExporter;
import com.dravivo.modules.exportmanager.excel.ExcelGrid;
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFGrid;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;

public class ExportManagerModule {

	@Deprecated
	public static IPDFGrid createPDFGrid(int[] columnsPerPage, float[] columnWidths) {
		// The per-page column counts are summed to check that there is exactly one width per
		// column overall. Example: columnsPerPage {3, 2} sums to 5, so columnWidths must hold 5
		// values, and 4 values throw IllegalArgumentException. An empty columnsPerPage sums to 0
		// and needs an empty columnWidths.
		int aantalColumns = 0;
		for (int i = 0; i < columnsPerPage.length; i++) {
			aantalColumns += columnsPerPage[i];
		}

		if (aantalColumns != columnWidths.length)
			throw new IllegalArgumentException(
					"The sum of columnsperpage must be equal to the number of columnWidths");

		return new PdfGrid(columnsPerPage, columnWidths);
	}

	@Deprecated
	public static IPDFGrid createPDFGrid(int[] columnsPerPage) {
		// Nothing is checked here, since no widths are given.
		return new PdfGrid(columnsPerPage);
	}

	public static IExcelGrid createExcelGrid() {
		return new ExcelGrid();
	}

	public static IDravivoObject generateXLS(IContext context, IDravivoObject group, String caption, IExcelGrid grid)
			throws CoreException {
		// The single grid is wrapped in a list so that the same exporter call handles both
		// overloads.
		List<IExcelGrid> grids = new ArrayList<IExcelGrid>();
		grids.add(grid);
		return ExcelExporter.generateXLS(context, group, caption, grids);
	}

	public static IDravivoObject generateXLS(IContext context, IDravivoObject group, String caption,
			List<IExcelGrid> grids) throws CoreException {
		return ExcelExporter.generateXLS(context, group, caption, grids);
	}

	public static IDravivoObject generateXLS(IContext context, IDravivoObject sheetGroup, String documentName,
			List<String> sheets, boolean groupBy) throws CoreException {
		// No extra parameters are given, so the exporter receives null for them.
		return ExcelExporter.generateXLS(context, sheetGroup, documentName, sheets, groupBy, null);
	}

	public static IDravivoObject generateXLS(IContext context, IDravivoObject sheetGroup, String documentName,
			String oql, boolean csv) throws CoreException {
		// The single query becomes a one-element sheet list, and no extra parameters are passed.
		List<String> sheets = new ArrayList<String>();
		sheets.add(oql);
		return ExcelExporter.generateXLS(context, sheetGroup, documentName, sheets, csv, null);
	}

	public static IDravivoObject generateXLS(IContext context, IDravivoObject sheetGroup, String documentName,
			String oql, boolean csv, List<String> addParams) throws CoreException {
		// Same as the overload above, except that addParams is passed on to the exporter.
		List<String> sheets = new ArrayList<String>();
		sheets.add(oql);
		return ExcelExporter.generateXLS(context, sheetGroup, documentName, sheets, csv, addParams);

	}

	@Deprecated
	public static IDravivoObject generatePDF(IContext context, IDravivoObject group, String caption, IPDFGrid grid,
			boolean landscape, float marginLeft, float marginRight, float marginTop, float marginBottom)
			throws CoreException {
		// The margins are passed in left, right, top, bottom order.
		return PdfGenerator.generatePdf(context, context.getSession().getComponent(), group, caption, grid, landscape,
				marginLeft, marginRight, marginTop, marginBottom);
	}

	@Deprecated
	public static IDravivoObject generatePDF(IContext context, IDravivoObject group, String caption, IPDFGrid grid,
			boolean landscape) throws CoreException {
		// 72 / 2 is integer division giving 36, so the defaults are left 0, right 0, top 36 and
		// bottom 36.
		return PdfGenerator.generatePdf(context, context.getSession().getComponent(), group, caption, grid, landscape,
				0, 0, 72 / 2, 72 / 2);
	}

	@Deprecated
	public static IDravivoObject generatePDF(IContext context, IDravivoObject group, String caption, String oql,
			List<String> headers, int[] cols, float[] relWidths, boolean isPortrait, float marginLeft,
			float marginRight, float marginTop, float marginBottom) throws CoreException {
		return PdfGenerator.generateFromQuery(context, context.getSession().getComponent(), group, caption, oql,
				headers, cols, relWidths, isPortrait, marginLeft, marginRight, marginTop, marginBottom);
	}

	@Deprecated
	public static IDravivoObject generatePDF(IContext context, IDravivoObject group, String caption, String oql,
			List<String> headers, int[] cols, float[] relWidths, boolean isPortrait) throws CoreException {
		// Uses the same defaults as the short grid overload: 0, 0, 36, 36.
		return PdfGenerator.generateFromQuery(context, context.getSession().getComponent(), group, caption, oql,
				headers, cols, relWidths, isPortrait, 0, 0, 72 / 2, 72 / 2);
	}

	@Deprecated
	public static IDravivoObject generatePDF(IContext context, IDravivoObject group, String caption, String oql,
			int[] cols, float[] relWidths, boolean isPortrait) throws CoreException {
		// The headers are passed as null, and the margins get the same defaults as the other short
		// overloads.
		return PdfGenerator.generateFromQuery(context, context.getSession().getComponent(), group, caption, oql, null,
				cols, relWidths, isPortrait, 0, 0, 72 / 2, 72 / 2);
	}

}
