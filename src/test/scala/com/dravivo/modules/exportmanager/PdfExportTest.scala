/*
 * A stubbed core catches what storeFileDocumentContent receives: the name goes into storedName and
 * the bytes into stored. The context reaches that core through a stubbed session and component.
 * The document helper stubs a target whose meta object answers isFileDocument as asked. Each test
 * builds a grid with createPDFGrid and fills its cells. It then checks the stored bytes with
 * PdfReader, or checks that nothing was stored.
 */
package com.dravivo.modules.exportmanager

import java.io.{ByteArrayOutputStream, InputStream}

import com.dravivo.core.CoreException
import com.dravivo.core.component.{ICore, LocalComponent}
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ISession}
import com.dravivo.testing.Stub
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test

/**
 * PDF export through ExportManagerModule (007) and PdfGenerator (007, iText 2.1.7): the PDF is
 * handed to the core as the content of a FileDocument, and read back here with iText's PdfReader.
 */
class PdfExportTest {
  private val stored = new ByteArrayOutputStream
  private var storedName: String = _
  private val core = Stub[ICore] {
    case ("storeFileDocumentContent", Seq(_, _, name: String, content: InputStream)) => storedName = name; IOUtils.copy(content, stored)
  }
  private val component = Stub[LocalComponent] { case ("core", _) => core }
  private val session = Stub[ISession] { case ("getComponent", _) => component }
  private val context = Stub[IContext] { case ("getSession", _) => session }
  private def document(isFileDocument: Boolean) = Stub[IDravivoObject] {
    case ("getMetaObject", _) => Stub[IMetaObject] { case ("isFileDocument", _) => isFileDocument }
  }

  @Test def writesOnePagePerColumnGroup(): Unit = {
    // Groups of 2 and 1 columns put Plate and Model on page 1 and Km on page 2. The three widths
    // give one weight per column.
    val grid = ExportManagerModule.createPDFGrid(Array(2, 1), Array(1f, 2f, 1f))
    // swap turns each (cells, index) pair into (column index, cells). Row 0 of each column is its
    // header.
    for ((column, cells) <- Seq(Seq("Plate", "AB-12", "CD-34"), Seq("Model", "Volvo", "Saab"), Seq("Km", "1200", "880")).zipWithIndex.map(_.swap);
         (text, row) <- cells.zipWithIndex)
      grid.getColumn(column).getPDFTextCell(row).setContent(text)
    val file = document(isFileDocument = true)

    // The last argument asks for landscape, which is checked below as a width greater than the
    // height.
    assertSame(file, ExportManagerModule.generatePDF(context, file, "fleet.pdf", grid, true))
    assertEquals("fleet.pdf", storedName)
    val reader = new PdfReader(stored.toByteArray)
    assertEquals(2, reader.getNumberOfPages)
    val page = reader.getPageSizeWithRotation(1)
    assertTrue("landscape", page.getWidth > page.getHeight)
    val extractor = new PdfTextExtractor(reader)
    val first = extractor.getTextFromPage(1)
    for (text <- Seq("Plate", "AB-12", "CD-34", "Model", "Volvo", "Saab")) assertTrue(first, first.contains(text))
    // 1200 missing from page 1 shows that the third column went to the next page.
    assertFalse(first, first.contains("1200"))
    val second = extractor.getTextFromPage(2)
    for (text <- Seq("Km", "1200", "880")) assertTrue(second, second.contains(text))
  }

  @Test def refusesGridsAndTargetsThatCannotHoldTheExport(): Unit = {
    // The groups add up to 4 columns, but only 3 widths are given.
    try { ExportManagerModule.createPDFGrid(Array(2, 2), Array(1f, 1f, 1f)); fail("widths must cover every column") }
    catch { case _: IllegalArgumentException => }
    val grid = ExportManagerModule.createPDFGrid(Array(1))
    grid.getColumn(0).getPDFTextCell(0).setContent("Plate")
    for ((file, message) <- Seq((null, "File object should not be null"), (document(isFileDocument = false), "subclass of System.FileDocument")))
      try { ExportManagerModule.generatePDF(context, file, "fleet.pdf", grid, false); fail(message) }
      catch { case e: CoreException => assertTrue(e.getMessage, e.getMessage.contains(message)) }
    // Neither refused call reached storeFileDocumentContent.
    assertEquals(0, stored.size)
  }
}
