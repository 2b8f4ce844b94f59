package com.dravivo;

import com.lowagie.text.pdf.PdfPCell;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFColumn;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFGrid;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFImageCellStyle;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFTextCellStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Table model for creating PDF documents 
 */
@Deprecated
public class PdfGrid implements IPDFGrid {
    private int[] groupSizes;
    private float[] relativeWidths;
    private List<GridColumn> columns;
    private IPDFTextCellStyle defaultTextStyle;
    private IPDFImageCellStyle defaultImageStyle;
    
    /**
     * Creates an empty PDF table with a size and specified weights for column 
     * widths. The main column groups correspond to either side of the sheet. The 
     * number in the array specify the number of columns in either group. E.g.:
     * 
     * <pre>
     * {@code
     * PdfGrid grid = new PdfGrid(new int[] {2,2},new float[] {1.0,1.0,1.5,1.5});
     * }
     * </pre>
     * 
     * Results in a PDF file with 2 pages, each page having 2 columns.
     * 
     * @param groupSizes
     *            defines the number of columns per group
     * @param relativeWidths
     *            defines the weights of the columns widths
     */
    public PdfGrid(int[] groupSizes, float[] relativeWidths) {
        // The arrays are kept by reference, so later changes by the caller affect rendering.
        this.groupSizes = groupSizes;
        this.relativeWidths = relativeWidths;
        this.columns = new ArrayList<GridColumn>();
    }
    
    /**
     * Create an empty PDF table with a sizes. The main column groups correspond 
     * to either side of the sheet. The number in the array specifies the 
     * number of columns in either group. E.g. 
     * 
     * <pre>
     * {@code
     * PdfGrid grid = new PdfGrid(new int[] {2,2});
     * }
     * </pre>
     * 
     * Results in a PDF file with 2 pages, each page having 2 columns. 
     * (Analogous to the one above but with all relative widths set to 1)
     *   
     * @param groupSizes
     *            defines the number of columns per group
     */
    public PdfGrid(int[] groupSizes) {
        this.groupSizes = groupSizes;
        int total = 0;
        // Total columns is the sum of the groups; {2,2} gives four widths of 1.0.
        for(int x = 0; x < groupSizes.length; x++) {
            total += this.groupSizes[x];
        }
        this.relativeWidths = new float[total];
        for(int x = 0; x < relativeWidths.length; x++) {
            this.relativeWidths[x] = 1.0f;
        }
        this.columns = new ArrayList<GridColumn>();
    }

    @Override
      public IPDFTextCellStyle getDefaultTextCellStyle() {
        // The default is created on first read, so this never returns null.
        if(this.defaultTextStyle == null) {
            this.defaultTextStyle = new TextCellStyle();
        }
        return this.defaultTextStyle;
    }

    @Override
      public void setDefaultTextCellStyle(IPDFTextCellStyle style) {
        // Setting null makes the next read create a fresh default style.
        this.defaultTextStyle = style;
    }

    @Override
      public IPDFImageCellStyle getDefaultImageCellStyle() {
        if(this.defaultImageStyle == null) {
            this.defaultImageStyle = new ImageCellStyle();
        }
        return this.defaultImageStyle;
    }
    
    @Override
      public void setDefaultImageCellStyle(IPDFImageCellStyle style) {
        this.defaultImageStyle = style;
    }
    
    /**
     * Returns the number of columns in each group.
     * 
     * @return the sizes of the groups of columns.
     */
    public int[] getGroupSizes() {
        return groupSizes;
    }
    
    /**
     * Updates the size of the groups.
     * 
     * 
     * @param groupSizes the number of columns in each group
     */
    public void setGroupSizes(int[] groupSizes){
        this.groupSizes = groupSizes;
    }

    /**
     * Returns the relative width per column.
     *  
     * @return the relative width per column
     */
    public float[] getRelativeWidths(){
        return relativeWidths;
    }
    
    /**
     * Updates the relative width of each column
     * 
     * @param relativeWidths
     *            relative width per column
     */
    public void setRelativeWidths(float[] relativeWidths){
        this.relativeWidths = relativeWidths;
    }
    
    /**
     * Returns the column at the given index, creating any missing columns up to it.
     * 
     * @param index
     *            of the column
     * @return the column at the index
     */
      public GridColumn ensureColumn(int index) {
        // Columns are created up to index with matching indices, so the list stays gap free.
        if(index < 0) {
            throw new IndexOutOfBoundsException("Column index should be larger than 0");
        }
        while(index >= columns.size()) {
            columns.add(new GridColumn(columns.size()));
        }
        return columns.get(index);
    }

    /**
     * Returns the columns which are set.
     *  
     * @return the columns which are set. 
     */
    public List<GridColumn> getColumns() {
        return columns;
    }

    /**
     * Applies the default text style to the given cell and renders it
     * 
     * @param textCell
     *            the cell to render
     * @return the resulting PDF cell
     */
      public PdfPCell renderTextCell(TextCell textCell) {
        // Reads through the getter, so a default that was never read or set is created
        // before it is passed to setStyle.
        textCell.setStyle(getDefaultTextCellStyle());
        return textCell.toPdfCell();
    }
    
    public PdfPCell renderImageCell(ImageCell imageCell) {
        imageCell.setStyle(getDefaultImageCellStyle());
        return imageCell.toPdfCell();
    }

      @Override
      public IPDFColumn getColumn(int index) {
        return ensureColumn(index);
    }
}
