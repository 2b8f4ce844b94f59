/*
 * Each test fills ExcelGrid columns through fill and dateCells, then builds a workbook with
 * ExcelExporterImpl.generateWorkbook for a stubbed component and context. The workbook is
 * round-tripped through a temporary .xls file before the POI assertions run. The stubbed session
 * supplies the Amsterdam time zone and the core an English locale. The exporter is registered
 * under a random XAS id in the constructor and removed, with the file, in clean.
 */
package com.dravivo.modules.exportmanager.excel

import java.io.{File, FileInputStream, FileOutputStream}
import java.text.SimpleDateFormat
import java.util.{Locale, TimeZone, UUID}

import com.dravivo.core.CoreException
import com.dravivo.core.component.{ICore, LocalComponent}
import com.dravivo.modules.exportmanager.ExportManagerModule
import com.dravivo.modules.exportmanager.excel.internal.ExcelExporterProvider
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelCell.CellType
import com.dravivo.modules.exportmanager.interfaces.excel.IExcelGrid
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ISession}
import com.dravivo.testing.{Stub, TestConfiguration}
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.{Cell, DateUtil}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

/**
 * Excel export (016 ExcelExporterImpl, POI HSSF) as ExportManagerModule (007) reaches it. Storing
 * the workbook in a FileDocument goes through the started runtime's main component (the database),
 * so the workbook ExcelExporterImpl builds is written to an .xls file here and read back with POI.
 */
class ExcelExportTest {
  private val xasId = "excel-test-" + UUID.randomUUID
  private val configuration = TestConfiguration("XASId" -> xasId)
  private val core = Stub[ICore] { case ("getLocale", _) => Locale.ENGLISH }
  private val component = Stub[LocalComponent] {
    case ("configuration", _) => configuration
    case ("core", _) => core
  }
  private val session = Stub[ISession] {
    case ("getComponent", _) => component
    case ("getTimeZone", _) => TimeZone.getTimeZone("Europe/Amsterdam")
  }
  private val context = Stub[IContext] { case ("getSession", _) => session }
  ExcelExporterProvider.excelExporters.put(xasId, new ExcelExporterImpl)
  private val xls = File.createTempFile("export-test", ".xls")

  @After def clean(): Unit = {
    ExcelExporterProvider.excelExporters.remove(xasId)
    xls.delete()
  }

  /**
   * Row 0 is the header and keeps its default type; every later row gets cellType. The column is
   * returned so dateCells can be applied to it.
   */
  private def fill(grid: ExcelGrid, column: Int, cellType: CellType, cells: String*): ExcelColumn = {
    val excelColumn = grid.getColumn(column)
    for ((text, row) <- cells.zipWithIndex) {
      val cell = excelColumn.getCell(row)
      cell.setContent(text)
      if (row > 0) cell.setCellType(cellType)
    }
    excelColumn
  }

  private def dateCells(column: ExcelColumn, localize: Boolean): Unit =
    // tail skips the header. Each format parses the contents in UTC, so "2024-03-01 08:30" means
    // 08:30 UTC. localize decides whether the sheet shows that instant in the session's zone.
    for (cell <- column.getCells.asScala.tail) {
      val format = new SimpleDateFormat("yyyy-MM-dd HH:mm")
      format.setTimeZone(TimeZone.getTimeZone("UTC"))
      cell.setDateFormat(format)
      cell.setLocalize(localize)
    }

  private def export(grids: ExcelGrid*): HSSFWorkbook = {
    val out = new FileOutputStream(xls)
    // The grids are typed as IExcelGrid for the Java list. Writing and then reading the file means
    // the assertions see the workbook as stored.
    try ExcelExporterImpl.generateWorkbook(component, context, grids.map(g => g: IExcelGrid).asJava).write(out) finally out.close()
    val in = new FileInputStream(xls)
    try new HSSFWorkbook(in) finally in.close()
  }

  @Test def writesAWorkbookWithTextNumbersAndDates(): Unit = {
    val grid = ExportManagerModule.createExcelGrid().asInstanceOf[ExcelGrid]
    grid.setName("Fleet")
    fill(grid, 0, CellType.STRING, "Plate", "AB-12", "CD-34")
    // "n/a" in a numeric column cannot be parsed as a number, so it is kept as text.
    fill(grid, 1, CellType.NUMERIC, "Km", "1200.5", "n/a")
    dateCells(fill(grid, 2, CellType.DATE, "Registered (UTC)", "2024-03-01 08:30", "2024-07-01 08:30"), localize = false)
    dateCells(fill(grid, 3, CellType.DATE, "Registered (session)", "2024-03-01 08:30", "2024-07-01 08:30"), localize = true)
    val other = new ExcelGrid
    fill(other, 0, CellType.STRING, "Owner", "Jan")

    val workbook = export(grid, other)
    assertEquals(2, workbook.getNumberOfSheets)
    val sheet = workbook.getSheet("Fleet")
    def cell(row: Int, column: Int) = sheet.getRow(row).getCell(column)
    assertEquals("Plate", cell(0, 0).getStringCellValue)
    assertEquals("CD-34", cell(2, 0).getStringCellValue)
    assertEquals(Cell.CELL_TYPE_NUMERIC, cell(1, 1).getCellType)
    assertEquals(1200.5, cell(1, 1).getNumericCellValue, 0.0)
    assertEquals("text that is no number stays text", "n/a", cell(2, 1).getStringCellValue)

    // Excel dates carry no zone: they show the wall-clock time of UTC, or of the session's zone.
    val wallClock = new SimpleDateFormat("yyyy-MM-dd HH:mm")
    assertTrue(DateUtil.isCellDateFormatted(cell(1, 2)))
    // POI returns the stored wall clock as a Date in the JVM's zone, and wallClock formats in that
    // same zone. The stored digits therefore come back unchanged.
    assertEquals("2024-03-01 08:30", wallClock.format(cell(1, 2).getDateCellValue))
    assertEquals("2024-07-01 08:30", wallClock.format(cell(2, 2).getDateCellValue))
    // 08:30 UTC in Amsterdam is +1 hour in March, giving 09:30. Summer time is +2 hours, giving
    // 10:30 in July.
    assertEquals("2024-03-01 09:30", wallClock.format(cell(1, 3).getDateCellValue))
    assertEquals("summer time", "2024-07-01 10:30", wallClock.format(cell(2, 3).getDateCellValue))
    // The unnamed second grid becomes the second sheet.
    assertEquals("Jan", workbook.getSheetAt(1).getRow(1).getCell(0).getStringCellValue)
  }

  @Test def refusesADateThatDoesNotMatchItsFormat(): Unit = {
    val grid = new ExcelGrid
    // This text does not match yyyy-MM-dd HH:mm.
    dateCells(fill(grid, 0, CellType.DATE, "Registered", "1 March 2024"), localize = false)
    try { export(grid); fail("an unparsable date must abort the export") }
    catch { case e: DravivoRuntimeException => assertTrue(String.valueOf(e.getCause), e.getCause.isInstanceOf[java.text.ParseException]) }
  }

  @Test def refusesTargetsThatAreNoFileDocument(): Unit = {
    val grid = ExportManagerModule.createExcelGrid()
    val notAFile = Stub[IDravivoObject] { case ("getMetaObject", _) => Stub[IMetaObject] { case ("isFileDocument", _) => false } }
    for ((file, message) <- Seq((null, "File object should not be null"), (notAFile, "subclass of System.FileDocument")))
      // Both targets are refused with a CoreException whose message names the problem.
      try { ExportManagerModule.generateXLS(context, file, "fleet.xls", grid); fail(message) }
      catch { case e: CoreException => assertTrue(e.getMessage, e.getMessage.contains(message)) }
  }
}
