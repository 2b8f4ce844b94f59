/*
 * Styles text cells. It keeps font settings, optional horizontal and vertical alignment, and the
 * inherited borders and background. createCell wraps the given text in a paragraph inside a new
 * iText cell and applies these settings. The font settings take effect only after setFontStyle has
 * been called; until then the paragraph uses the library's default font.
 */
package com.dravivo;

import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.dravivo.modules.exportmanager.interfaces.pdf.IPDFTextCellStyle;

import java.awt.Color;

/**
 * Text cell styling 
 */
@Deprecated
public class TextCellStyle extends AbstractCellStyle implements IPDFTextCellStyle {
    /**
     * Read only when customFont is true; until setFontStyle runs, these keep their field defaults
     * and are ignored.
     */
    private String fontName;
    private float fontSize;
    private FontStyle fontStyle;
    private Color fontColor;
    /**
     * Set by setFontStyle and never cleared here, so once a font is chosen every later cell built
     * from this style uses it.
     */
    private boolean customFont;

    // Cell alignment
    private HorizontalAlignment horizontalAlignment;
    /**
     * Both alignments stay null until set, and createCell then leaves the cell's own alignment in
     * place.
     */
    private VerticalAlignment verticalAlignment;

    /*
     * Returns a basic PdfCell holding the given text, with style values applied
     */
      @Override
      public PdfPCell createCell(String text) {
        PdfPCell cell = new PdfPCell();

        applyBorders(cell);
        if(this.customFont) {
            // FontFactory resolves the stored name, size, style flags and colour; for the header
            // cells built in generateFromQuery this gives a bold black font of size 12.
            cell.setPhrase(new Paragraph(text, FontFactory.getFont(this.fontName, this.fontSize, this.fontStyle.style(), this.fontColor)));
        } else {
            cell.setPhrase(new Paragraph(text));
        }

        if(this.horizontalAlignment != null) {
            cell.setHorizontalAlignment(this.horizontalAlignment.hAlign());
        }
        if(this.verticalAlignment != null) {
            cell.setVerticalAlignment(this.verticalAlignment.vAlign());
        }
        if (this.backgroundColor != null) {
            cell.setBackgroundColor(this.backgroundColor);
        }
        return cell;
    }

      /**
       * Sets all four font values together and switches createCell over to the custom font.
       */
      @Override
      public void setFontStyle(String fontName, float size, FontStyle fontStyle,
            Color fontColor) {
        this.fontName = fontName;
        this.fontSize = size;
        this.fontStyle = fontStyle;
        this.fontColor = fontColor;
        this.customFont = true;
    }

      public VerticalAlignment getVerticalAlignment() {
          return verticalAlignment;
      }

      @Override
      public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
          this.verticalAlignment = verticalAlignment;
      }

      public HorizontalAlignment getHorizontalAlignment() {
          return horizontalAlignment;
      }

      @Override
      public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
          this.horizontalAlignment = horizontalAlignment;
      }
}
