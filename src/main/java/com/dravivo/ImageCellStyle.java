/*
 * Styles image cells. It holds a fit-to-cell flag and an optional horizontal alignment next to the
 * inherited borders and background. createCell turns a file name into an iText cell with all of
 * these applied.
 */
package com.dravivo;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfPCell;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFImageCellStyle;

/**
 * Image cell styling 
 */
@Deprecated
public class ImageCellStyle extends AbstractCellStyle implements IPDFImageCellStyle
{
    /**
     * Defaults to false, so an image keeps its own size unless the flag is set; it becomes the fit
     * argument of the PdfPCell constructor.
     */
    private boolean shouldFitToCell;
    private HorizontalAlignment horizontalAlignment;
    
    public boolean getShouldFitToCell() {
        return this.shouldFitToCell;
    }
    
    @Override
    public void setShouldFitToCell(boolean shouldFitToCell){
        this.shouldFitToCell = shouldFitToCell;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return this.horizontalAlignment;
    }
    
    @Override
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }


    /*
     * Returns a basic PdfCell holding the image at the given location,
     * with style values applied
     */
    @Override
    public PdfPCell createCell(String filename) {
        PdfPCell cell = null;
        Image image = null;
        try {
            image = Image.getInstance(filename);
            // A null alignment leaves the image's own alignment unchanged.
            if(this.horizontalAlignment != null) {
                image.setAlignment(this.horizontalAlignment.hAlign());
            }
        }
        catch(Exception e) {
            // A failed load is only logged; the method goes on and builds the cell with the image
            // still null instead of throwing.
            MxRuntimeImpl.getInstance().getMainComponent().core().getLogger("Core").error("Could not retrieve image '" + filename + "'");
        }
        
        if(this.shouldFitToCell) {
            cell = new PdfPCell(image, true);
        } else {
            cell = new PdfPCell(image, false);
        }
        
        // Applied after the cell exists; an ALL entry in the width map takes the place of the
        // per-side settings.
        applyBorders(cell);
        
        if (this.backgroundColor != null)
            cell.setBackgroundColor(this.backgroundColor);
        
        return cell;
    }
}
