package com.dravivo;

import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFColumn;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFImageCell;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFTextCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a column in a {@link PdfGrid}
 */
@Deprecated
public class GridColumn implements IPDFColumn {
    private int index;
    /**
     * Cells are indexed by row, so list position equals row number and the list never has gaps.
     */
    private List<AbstractPdfCell> cells;

    /**
     * Creates a column given the index
     *
     * @param index index of the column
     */
    public GridColumn(int index) {
        this.index = index;
        cells = new ArrayList<AbstractPdfCell>();
    }

    /**
     * Get the index of this column
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Retrieves a PDFTextCell on a specified row of this column.
     * 
     * If a cell exists on the specified row, that object is returned. 
     * If no cell exists on the specified row, a new cell object is created on that specific row.
     * 
     *
     * @param i row index of the TextCell object to be returned
     * @return a {@link TextCell} object
     */
    @Override
    public IPDFTextCell getPDFTextCell(int i) {
        // Negative rows are rejected; the message mentions the column although the index is a row.
        if(i < 0) {
            throw new IndexOutOfBoundsException("Column index should be larger than 0");
        }
        // Missing rows up to i are filled with empty text cells, so asking for row 5 in an empty
        // column creates rows 0 to 5.
        while(i >= cells.size()) {
            cells.add(new TextCell(cells.size(), index, ""));
        }
        // The cast fails with ClassCastException when the existing cell at row i is an image cell.
        return (IPDFTextCell) cells.get(i);
    }

    /**
     * Retrieves a PDFImageCell on a specified row of this column.
     * 
     * If a cell exists on the specified row, that object is returned. 
     * If no cell exists on the specified row, a new cell object is created on that specific row.
     * 
     *
     * @param i row index of the ImageCell object to be returned
     * @return a {@link ImageCell} object
     */
    @Override
    public IPDFImageCell getPDFImageCell(int i) {
        if(i < 0) {
            throw new IndexOutOfBoundsException("Column index should be larger than 0");
        }
        while(i >= cells.size()) {
            // Rows before i are also filled with image cells, not text cells, when this call grows
            // the column.
            cells.add(new ImageCell(cells.size(), index, ""));
        }
        return (IPDFImageCell) cells.get(i);
    }

    /**
     * Get cell on the specified row
     *
     * @param i row nr of the cell to get
     * @return the cell object
     */
    public AbstractPdfCell getCell(int i) {
        // Unlike the getters above, this does not create cells and throws for rows past the end.
        return cells.get(i);
    }

    /**
     * Get number of cells in this column
     *
     * @return the number of cells
     */
    public int getCellCount()
    {
        return cells.size();
    }
}
