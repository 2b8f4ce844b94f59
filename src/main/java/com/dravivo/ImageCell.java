package com.dravivo;

import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFCellStyle;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFImageCell;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFImageCellStyle;

/**
 * Representation of a cell in a {@link PdfGrid} for images 
 */
@Deprecated
public class ImageCell extends AbstractPdfCell implements IPDFImageCell {

    private IPDFImageCellStyle style;

    /**
     * Creates a cell
     *
     * @param row row of the cell
     * @param column column of the cell
     * @param content content of the cell
     */
    public ImageCell(int row, int column, String content) {
        super(row, column, content);
    }
    
    @Override
    public IPDFImageCellStyle getStyle(){
        // A style is created on first read, so callers can change it in place.
        if(this.style == null) {
            this.style = new ImageCellStyle();
        }
        return this.style;
    }
    
    @Override
    public void setStyle(IPDFCellStyle style){
        // Null also fails this check and is rejected.
        if(!(style instanceof IPDFImageCellStyle)) {
            throw new IllegalArgumentException("Style should be instanceof IPDFImageCellStyle");
        }
        this.style = (IPDFImageCellStyle) style; 
        // A cell with its own style is marked so the grid default does not replace it at render
        // time.
        super.visible = false;
    }

    @Override
      public IPDFCellStyle getCellStyle() {
        return getStyle();
    }
    
}
