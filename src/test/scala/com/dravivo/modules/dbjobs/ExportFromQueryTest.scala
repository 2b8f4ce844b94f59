/*
 * Seeds two cars, then exports an OQL query into a fresh System.FileDocument and parses the stored
 * bytes back. The committed helper commits each document and re-reads it, so the assertions see
 * what the database holds. The expected rows also include START-1 with 4 seats, which the
 * assertions expect to find in the runtime's data beside the two seeded cars.
 */
package com.dravivo.modules.dbjobs

import com.dravivo.modules.exportmanager.ExportManagerModule
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.testing.StartedRuntime
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import org.apache.commons.io.IOUtils
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * Exports of an OQL query on the started runtime through ExportManagerModule: the query runs on
 * the database, the file is stored as the content of a System.FileDocument and read back from the
 * committed document (Excel with POI, PDF with iText's PdfReader).
 */
class ExportFromQueryTest {
  private val core = StartedRuntime.core
  private val context = core.createSystemContext
  private val query = "SELECT Plate, Seats FROM MyFirstModule.Car ORDER BY Plate"

  // JUnit builds one instance per test, so this runs before every test. The XPath check seeds only
  // plates that are missing, which keeps one row per plate. EX-2 is stored first, so only the
  // query's ORDER BY can put EX-1 ahead.
  for ((plate, seats) <- Seq("EX-2" -> 5, "EX-1" -> 2) if core.retrieveXPathQuery(context, s"//MyFirstModule.Car[Plate = '$plate']").isEmpty) {
    val car = core.instantiate(context, "MyFirstModule.Car")
    car.setValue(context, "Plate", plate)
    car.setValue(context, "Seats", Int.box(seats))
    core.commit(context, car)
  }

  /** The document as committed, retrieved again from the database. */
  private def committed(document: IDravivoObject, name: String): IDravivoObject = {
    core.commit(context, document)
    // Reading back by id checks that the commit stored the object. The Name check confirms that
    // the export set Name to the given file name.
    val back = core.retrieveId(context, document.getId)
    assertEquals(name, back.getValue[String](context, "Name"))
    back
  }

  @Test def excelSheetHoldsTheQueryResultUnderItsColumnNames(): Unit = {
    val document = core.instantiate(context, "System.FileDocument")
    // generateXLS hands back the very object it was given.
    assertSame(document, ExportManagerModule.generateXLS(context, document, "cars.xls", query, false))
    val workbook = new HSSFWorkbook(core.getFileDocumentContent(context, committed(document, "cars.xls")))
    assertEquals(1, workbook.getNumberOfSheets)
    val sheet = workbook.getSheetAt(0)
    // Each row becomes the string values of its cells. POI's getStringCellValue throws on numeric
    // cells, so Seats coming out as "2" also shows that it is written as text.
    val rows = (0 to sheet.getLastRowNum).map(i => sheet.getRow(i)).map(r => (0 until r.getLastCellNum).map(r.getCell(_).getStringCellValue).toList).toList
    assertEquals(List(List("Plate", "Seats"), List("EX-1", "2"), List("EX-2", "5"), List("START-1", "4")), rows)
  }

  @Test def pdfPagesHoldTheQueryResultUnderTheGivenHeaders(): Unit = {
    val document = core.instantiate(context, "System.FileDocument")
    // One column per page, headers given by the caller.
    ExportManagerModule.generatePDF(context, document, "cars.pdf", query, java.util.Arrays.asList("Car", "Places"), Array(1, 1), Array(1f, 1f), false)
    val reader = new PdfReader(IOUtils.toByteArray(core.getFileDocumentContent(context, committed(document, "cars.pdf"))))
    // Two column groups of one column each give two pages.
    assertEquals(2, reader.getNumberOfPages)
    val extractor = new PdfTextExtractor(reader)
    val (first, second) = (extractor.getTextFromPage(1), extractor.getTextFromPage(2))
    assertEquals(List("Car", "EX-1", "EX-2", "START-1"), first.split("\\s+").toList)
    assertEquals(List("Places", "2", "5", "4"), second.split("\\s+").toList)
  }

  @Test def aNullValueLeavesItsCellEmpty(): Unit = {
    val unregistered = "SELECT Plate, Registered FROM MyFirstModule.Car WHERE Plate = 'EX-1'"
    val xls = core.instantiate(context, "System.FileDocument")
    ExportManagerModule.generateXLS(context, xls, "cars.xls", unregistered, false)
    val row = new HSSFWorkbook(core.getFileDocumentContent(context, committed(xls, "cars.xls"))).getSheetAt(0).getRow(1)
    assertEquals(List("EX-1", ""), (0 to 1).map(row.getCell(_).getStringCellValue).toList)
    val pdf = core.instantiate(context, "System.FileDocument")
    // Without headers, the query's column names head the page, and the single group of 2 puts both
    // columns on one page. The null Registered adds no token, which leaves three.
    ExportManagerModule.generatePDF(context, pdf, "cars.pdf", unregistered, Array(2), Array(1f, 1f), false)
    val reader = new PdfReader(IOUtils.toByteArray(core.getFileDocumentContent(context, committed(pdf, "cars.pdf"))))
    assertEquals(List("Plate", "Registered", "EX-1"), new PdfTextExtractor(reader).getTextFromPage(1).split("\\s+").toList)
  }

  @Test def aQueryTheDatabaseRefusesStoresNothing(): Unit = {
    val document = core.instantiate(context, "System.FileDocument")
    // fail() throws an AssertionError, which is not an Exception, so the catch below lets it
    // through when the export raises nothing.
    try { ExportManagerModule.generateXLS(context, document, "cars.xls", "SELECT Wheels FROM MyFirstModule.Car", false); fail() }
    catch { case _: Exception => }
    assertFalse(document.getValue[java.lang.Boolean](context, "HasContents"))
  }
}
