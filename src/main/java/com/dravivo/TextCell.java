package com.dravivo;

import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFCellStyle;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFTextCell;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFTextCellStyle;

/**
 * Representation of a cell in a {@link PdfGrid} for textual content 
 */
@Deprecated
public class TextCell extends AbstractPdfCell implements IPDFTextCell {

    private IPDFTextCellStyle style;

    /**
     * Creates a cell
     *
     * @param row row of the cell
     * @param column column of the cell
     * @param content content of the cell
     */
    public TextCell(int row, int column, String content) {
        super(row, column, content);
    }

    @Override
    public IPDFTextCellStyle getStyle(){
        // A style is created on first read, so callers can change it in place.
        if(this.style == null) {
            this.style = new TextCellStyle();
        }
        return this.style;
    }
    
    @Override
    public void setStyle(IPDFCellStyle style){
        // Null also fails this check and is rejected.
        if(!(style instanceof IPDFTextCellStyle)) {
            throw new IllegalArgumentException("Style should be instanceof IPDFTextCellStyle");
        }
        this.style = (IPDFTextCellStyle) style; 
        // A cell with its own style is marked so the grid default does not replace it at render
        // time.
        super.visible = false;
    }

    @Override
      public IPDFCellStyle getCellStyle() {
        return getStyle();
    }

}
