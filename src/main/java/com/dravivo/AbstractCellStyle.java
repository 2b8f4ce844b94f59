package com.dravivo;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.dravivo.modules.exportmanager.interfaces.Common;
import com.dravivo.modules.exportmanager.interfaces.Common.BorderSide;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFCellStyle;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract cell style class with basic shared cell properties 
 */
@Deprecated
public abstract class AbstractCellStyle implements IPDFCellStyle {
    /**
     * A side with no entry leaves the cell's own default border for that side; only sides that
     * were set are applied.
     */
    protected Map<BorderSide, Color> borderColors = new HashMap<BorderSide, Color>();
    protected Map<BorderSide, Float> borderWidths = new HashMap<BorderSide, Float>();
    protected Color backgroundColor;

    /**
     * Set border color of a certain side of the cell
     * @param side which side
     * @param color color of the border
     */
    @Override
    public void setBorderColor(BorderSide side, Color color) {
        // Setting a side again replaces its previous color; a null color is stored as given.
        borderColors.put(side, color);
    }

    /**
     * Set border width of a certain side of the cell
     * @param side which side
     * @param width border width
     */
    @Override
    public void setBorderWidth(BorderSide side, float width) {
        // Width 0 means the side is turned off when the cell is built, not drawn with zero width.
        borderWidths.put(side, width);
    }

    /**
     * Retrieve the background color of this cell
     * @return the background color
     */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the background color of this cell
     * @param color the background color
     */
    @Override
    public void setBackGroundColor(Color color) {
        this.backgroundColor = color;
    }

    /**
     * Create a PDF cell based on this cellstyle with specified content
     *
     * @param content content which should be placed in the cell
     * @return the resulting PDF cell
     */
    public abstract PdfPCell createCell(String content);

    /**
     * Add border definitions of this cell to the given PDF cell object
     *
     * @param pdfCell the PDF cell on which the borders are applied
     */
    protected void applyBorders(PdfPCell pdfCell) {
        // An ALL width takes priority: when present, every per-side width and color is ignored.
        if(this.borderWidths.containsKey(BorderSide.ALL)) {
            float borderWidth = this.borderWidths.get(BorderSide.ALL);
            // A width of 0 removes every border of the cell instead of drawing a hairline.
            if(borderWidth == 0) {
                pdfCell.setBorder(0);
            } else {
                pdfCell.setBorderWidth(borderWidth);
            }
            // The ALL color is looked up even when no ALL color was set, so it can be null here.
            pdfCell.setBorderColor(this.borderColors.get(BorderSide.ALL));
            // Variable borders stay off so the single width and color above apply to all four
            // sides.
            pdfCell.setUseVariableBorders(false);
        } else {
            // Widths are applied before colors, and each side is handled on its own, so unset
            // sides keep their defaults.
            if(this.borderWidths.containsKey(Common.BorderSide.RIGHT)) {
                if(this.borderWidths.get(BorderSide.RIGHT) == 0) {
                    pdfCell.disableBorderSide(Rectangle.RIGHT);
                } else {
                    pdfCell.setBorderWidthRight(this.borderWidths.get(BorderSide.RIGHT));
                }
            }
            if(this.borderWidths.containsKey(BorderSide.LEFT)) {
                if(this.borderWidths.get(BorderSide.LEFT) == 0) {
                    pdfCell.disableBorderSide(Rectangle.LEFT);
                } else {
                    pdfCell.setBorderWidthLeft(this.borderWidths.get(BorderSide.LEFT));
                }
            }
            if(this.borderWidths.containsKey(BorderSide.TOP)) {
                if(this.borderWidths.get(BorderSide.TOP) == 0) {
                    pdfCell.disableBorderSide(Rectangle.TOP);
                } else {
                    pdfCell.setBorderWidthTop(this.borderWidths.get(BorderSide.TOP));
                }
            }
            if(this.borderWidths.containsKey(BorderSide.BOTTOM)) {
                if(this.borderWidths.get(BorderSide.BOTTOM) == 0) {
                    pdfCell.disableBorderSide(Rectangle.BOTTOM);
                } else {
                    pdfCell.setBorderWidthBottom(this.borderWidths.get(BorderSide.BOTTOM));
                }
            }
            // Per-side colors apply even to sides disabled above; they only show if the side is
            // drawn.
            if(this.borderColors.containsKey(BorderSide.RIGHT)) {
                pdfCell.setBorderColorRight(this.borderColors.get(BorderSide.RIGHT));
            }
            if(this.borderColors.containsKey(BorderSide.LEFT)) {
                pdfCell.setBorderColorLeft(this.borderColors.get(BorderSide.LEFT));
            }
            if(this.borderColors.containsKey(BorderSide.TOP)) {
                pdfCell.setBorderColorTop(this.borderColors.get(BorderSide.TOP));
            }
            if(this.borderColors.containsKey(BorderSide.BOTTOM)) {
                pdfCell.setBorderColorBottom(this.borderColors.get(BorderSide.BOTTOM));
            }
        }
    }
}
