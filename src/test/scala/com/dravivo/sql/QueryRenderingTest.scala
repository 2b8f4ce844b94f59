/*
 * Each test builds a query tree, either by hand over DialectFixture's order table or parsed from
 * OQL text, renders it with a fixture's renderer and compares the result. Most tests go through
 * check for all four database types; the last two use only the HSQLDB fixture. ordersByReference
 * gives the select that the paging tests cut. rendered turns a rendered builder into text plus
 * parameter values, so a test can assert both at once.
 */
package com.dravivo.sql

import com.dravivo._
import com.dravivo.DatabaseType._
import com.dravivo.sql.DialectFixture.check
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The query tree rendered to SQL by the query renderer each database type gets
 * (Database.getQueryRenderer, through JdbcDataStore.getQueryRenderer): the text with one
 * placeholder per value, and the values apart from it, in placeholder order.
 */
class QueryRenderingTest {
  /**
   * Pairs the SQL text with the value of each parameter, unwrapped by getValue, in the order the
   * builder holds them; the expectations take that as placeholder order.
   */
  private def rendered(sql: SqlBuilder): (String, Seq[Any]) = (sql.toString, sql.getParameters.asScala.map(_.getValue))

  /** SELECT o.id, o.reference FROM the order table o WHERE o.reference = 'A-1' ORDER BY o.reference. */
  private def ordersByReference(d: DialectFixture): QueryExpression = {
    val table = d.orderTable()
    // Column names are written as "o." plus the mapped name, e.g. o.reference. The renderer quotes
    // the alias and the name separately, giving "o"."reference" or [o].[reference].
    def column(attribute: String) = new SelectColumn("o." + d.column(table, attribute).getName)
    val query = new QueryExpression
    query.setFrom(new SelectItemList(new TableName(table.getName, "o")))
    query.setColumns(new ExpressionList(column("id"), column("Reference")))
    // The literal A-1 is not written into the text: each dialect renders a ? and lists A-1 as the
    // only parameter.
    query.addWhereCondition(new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL, column("Reference"), new StringLiteral("A-1")))
    val orderBy = new OrderBy
    // No direction is given here; every dialect renders this item as ASC.
    orderBy.addItem(column("Reference"))
    query.setOrderBy(orderBy)
    query
  }

  /**
   * The WHERE clause shared by the HSQLDB and PostgreSQL expectations, since both quote with
   * double quotes.
   */
  private val where = "WHERE \"o\".\"reference\" = ?"

  /** Rows 21 to 30: LIMIT/OFFSET on HSQLDB and PostgreSQL, a ROW_NUMBER() window on SQL Server and Oracle. */
  @Test def selectPageIsCutByEachDatabasesPagingForm(): Unit = check[(String, Seq[Any])](Map(
    HSQLDB -> ("SELECT \"o\".\"id\", \n\"o\".\"reference\"\n FROM \"shop$order\" \"o\"\n " + where + "\n ORDER BY \"o\".\"reference\" ASC LIMIT 10 OFFSET 20", Seq("A-1")),
    POSTGRESQL -> ("SELECT \"o\".\"id\", \n\"o\".\"reference\"\n FROM \"shop$order\" \"o\"\n " + where + "\n ORDER BY \"o\".\"reference\" ASC LIMIT 10 OFFSET 20", Seq("A-1")),
    SQLSERVER -> ("SELECT * FROM (SELECT [o$id], \n[o$reference], ROW_NUMBER() OVER (\n ORDER BY [o$reference] ASC) AS _ROWNUMBER " +
      "FROM (SELECT [o].[id] [o$id], \n[o].[reference] [o$reference]\n FROM [shop$order] [o]\n WHERE [o].[reference] = ?) AS _T1) AS _T2 " +
      "WHERE _ROWNUMBER >= 21 AND _ROWNUMBER < 31", Seq("A-1")),
    ORACLE -> ("SELECT * FROM (SELECT \"ID_3353338\", \n\"REFERENCE_-481352596\", ROW_NUMBER() OVER (\n ORDER BY \"REFERENCE_-481352596\" ASC) AS \"_ROWNUMBER\" " +
      "FROM (SELECT \"o\".\"ID\" \"ID_3353338\", \n\"o\".\"REFERENCE\" \"REFERENCE_-481352596\"\n FROM \"SHOP$ORDER\" \"o\"\n WHERE \"o\".\"REFERENCE\" = ?) ) " +
      "WHERE \"_ROWNUMBER\" >= 21 AND \"_ROWNUMBER\" < 31", Seq("A-1"))
  )) { d =>
    val query = ordersByReference(d)
    // Offset 20 and limit 10 select rows 21 to 30. HSQLDB and PostgreSQL render LIMIT 10 OFFSET
    // 20. SQL Server and Oracle keep row numbers of at least offset+1 = 21 and below
    // offset+limit+1 = 31.
    query.setOffset(20)
    query.setLimit(10)
    rendered(d.renderer.renderSelect(d.context, query))
  }

  /** The first 10 rows: SQL Server takes TOP instead of the window; Oracle keeps the window. */
  @Test def firstPageNeedsOnlyTheLimit(): Unit = check(Map(
    HSQLDB -> ("SELECT \"o\".\"id\", \n\"o\".\"reference\"\n FROM \"shop$order\" \"o\"\n " + where + "\n ORDER BY \"o\".\"reference\" ASC LIMIT 10"),
    POSTGRESQL -> ("SELECT \"o\".\"id\", \n\"o\".\"reference\"\n FROM \"shop$order\" \"o\"\n " + where + "\n ORDER BY \"o\".\"reference\" ASC LIMIT 10"),
    SQLSERVER -> "SELECT TOP (10) [o].[id], \n[o].[reference]\n FROM [shop$order] [o]\n WHERE [o].[reference] = ?\n ORDER BY [o].[reference] ASC",
    ORACLE -> ("SELECT * FROM (SELECT \"ID_3353338\", \n\"REFERENCE_-481352596\", ROW_NUMBER() OVER (\n ORDER BY \"REFERENCE_-481352596\" ASC) AS \"_ROWNUMBER\" " +
      "FROM (SELECT \"o\".\"ID\" \"ID_3353338\", \n\"o\".\"REFERENCE\" \"REFERENCE_-481352596\"\n FROM \"SHOP$ORDER\" \"o\"\n WHERE \"o\".\"REFERENCE\" = ?) ) " +
      "WHERE \"_ROWNUMBER\" < 11")
  )) { d =>
    val query = ordersByReference(d)
    query.setLimit(10)
    // Only the text is compared here. With no offset, Oracle's window has just the upper bound,
    // limit+1 = 11.
    d.renderer.renderSelect(d.context, query).toString
  }

  /** Insert, update and delete of one order row: every value is a parameter, none is in the text. */
  @Test def insertUpdateAndDeleteTakeTheirValuesAsParameters(): Unit = check(Map(
    HSQLDB -> Seq(("INSERT INTO \"shop$order\" (\"id\", \n\"reference\")\n VALUES (?, \n?)", Seq(7L, "A-1")),
      ("UPDATE \"shop$order\"\n SET \"reference\" = ?\n WHERE \"id\" = ?", Seq("B-2", 7L)), ("DELETE FROM \"shop$order\" \n WHERE \"id\" = ?", Seq(7L))),
    POSTGRESQL -> Seq(("INSERT INTO \"shop$order\" (\"id\", \n\"reference\")\n VALUES (?, \n?)", Seq(7L, "A-1")),
      ("UPDATE \"shop$order\"\n SET \"reference\" = ?\n WHERE \"id\" = ?", Seq("B-2", 7L)), ("DELETE FROM \"shop$order\" \n WHERE \"id\" = ?", Seq(7L))),
    SQLSERVER -> Seq(("INSERT INTO [shop$order] ([id], \n[reference])\n VALUES (?, \n?)", Seq(7L, "A-1")),
      ("UPDATE [shop$order]\n SET [reference] = ?\n WHERE [id] = ?", Seq("B-2", 7L)), ("DELETE FROM [shop$order] \n WHERE [id] = ?", Seq(7L))),
    ORACLE -> Seq(("INSERT INTO \"SHOP$ORDER\" (\"ID\", \n\"REFERENCE\")\n VALUES (?, \n?)", Seq(7L, "A-1")),
      ("UPDATE \"SHOP$ORDER\"\n SET \"REFERENCE\" = ?\n WHERE \"ID\" = ?", Seq("B-2", 7L)), ("DELETE FROM \"SHOP$ORDER\" \n WHERE \"ID\" = ?", Seq(7L)))
  )) { d =>
    val table = d.orderTable()
    // Unlike in ordersByReference, these columns carry no alias prefix, so they render as bare
    // quoted names.
    def column(attribute: String) = new SelectColumn(d.column(table, attribute).getName)
    val insert = new InsertStatement
    insert.setTable(new TableName(table.getName))
    // Values go in as ObjectValue, so 7 and A-1 become parameters, in assignment order: (7, A-1).
    insert.addAssignment(new Assignment(column("id"), ObjectValue.ofValue(Long.box(7))))
    insert.addAssignment(new Assignment(column("Reference"), ObjectValue.ofValue("A-1")))
    // One condition serves both the update and the delete. Its id value follows the SET value in
    // the update's parameters, giving (B-2, 7).
    val byId = new CompoundCondition
    byId.add(new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL, column("id"), ObjectValue.ofValue(Long.box(7))))
    val update = new UpdateQuery(table.getName)
    update.addAssignment(column("Reference").getName, ObjectValue.ofValue("B-2"))
    update.setWhere(byId)
    val delete = new DeleteStatement
    delete.setTable(new TableName(table.getName))
    delete.setWhere(byId)
    // The expected list for each database keeps this insert, update, delete order.
    Seq(rendered(d.renderer.renderInsert(d.context, insert)), rendered(d.renderer.renderUpdate(d.context, update)),
      rendered(d.renderer.renderDelete(d.context, delete)))
  }

  /** An OQL text parsed to the query tree (QueryParser.parseOql) and rendered; PostgreSQL's LIKE ignores case as the others' does. */
  @Test def oqlTextIsParsedAndRendered(): Unit = check[(String, Seq[Any])](Map(
    HSQLDB -> ("SELECT \"o\".\"Reference\", \n\"o\".\"Total\"\n FROM \"Shop.Order\" \"o\"\n WHERE \"o\".\"Total\" > 100 AND \"o\".\"Reference\" LIKE ?" +
      "\n ORDER BY \"o\".\"Reference\" DESC LIMIT 5 OFFSET 10", Seq("A%")),
    POSTGRESQL -> ("SELECT \"o\".\"Reference\", \n\"o\".\"Total\"\n FROM \"Shop.Order\" \"o\"\n WHERE \"o\".\"Total\" > 100 AND \"o\".\"Reference\" ILIKE ?" +
      "\n ORDER BY \"o\".\"Reference\" DESC LIMIT 5 OFFSET 10", Seq("A%")),
    SQLSERVER -> ("SELECT * FROM (SELECT [o$Reference], \n[o$Total], ROW_NUMBER() OVER (\n ORDER BY [o$Reference] DESC) AS _ROWNUMBER FROM " +
      "(SELECT [o].[Reference] [o$Reference], \n[o].[Total] [o$Total]\n FROM [Shop.Order] [o]\n WHERE [o].[Total] > 100 AND [o].[Reference] LIKE ?) AS _T1) AS _T2 " +
      "WHERE _ROWNUMBER >= 11 AND _ROWNUMBER < 16", Seq("A%")),
    ORACLE -> ("SELECT * FROM (SELECT \"Reference_-1263979412\", \n\"Total_1126598885\", ROW_NUMBER() OVER (\n ORDER BY \"Reference_-1263979412\" DESC) AS \"_ROWNUMBER\" " +
      "FROM (SELECT \"o\".\"Reference\" \"Reference_-1263979412\", \n\"o\".\"Total\" \"Total_1126598885\"\n FROM \"Shop.Order\" \"o\"\n " +
      "WHERE \"o\".\"Total\" > 100 AND \"o\".\"Reference\" LIKE ?) ) WHERE \"_ROWNUMBER\" >= 11 AND \"_ROWNUMBER\" < 16", Seq("A%"))
  )) { d =>
    // The OQL names the entity and attributes as Shop.Order, Reference and Total, and the rendered
    // text keeps those names unmapped. The number 100 stays in the text, while 'A%' becomes the
    // one parameter. LIMIT 5 OFFSET 10 gives rows 11 to 15, so the window bounds are >= 11 and <
    // 16.
    rendered(d.renderer.renderSelect(d.context, QueryParser.parseOql(d.core,
      "SELECT o.Reference, o.Total FROM Shop.Order AS o WHERE o.Total > 100 AND o.Reference LIKE 'A%' ORDER BY o.Reference DESC LIMIT 5 OFFSET 10")))
  }

  /** A copy of a query is its own: an alias given to the copy's aggregate column leaves the first query's. */
  @Test def copiedQueryKeepsTheAggregateAliasApart(): Unit = {
    // Only HSQLDB's rendering is checked, taken from the shared fixtures rather than built anew.
    val d = DialectFixture.all.find(_.databaseType == HSQLDB).get
    val query = QueryParser.parseOql(d.core, "SELECT COUNT(o.Total) AS n FROM Shop.Order AS o")
    // The alias m goes only to the copy's first column; the original query must still render AS
    // "n".
    query.copy().getColumns.get(0).setAlias("m")
    assertEquals("SELECT COUNT(\"o\".\"Total\") AS \"n\"\n FROM \"Shop.Order\" \"o\"", d.renderer.renderSelect(d.context, query).toString)
  }

  /** HSQLDB writes modulo as MOD(a, b); the operands after it are kept. */
  @Test def moduloKeepsTheOperandsAfterIt(): Unit = {
    val d = DialectFixture.all.find(_.databaseType == HSQLDB).get
    // The % binds before the * 2, so the product wraps MOD(...) and keeps the 2 after it.
    assertEquals("SELECT (MOD(\"o\".\"Total\", 7) * 2)\n FROM \"Shop.Order\" \"o\"",
      d.renderer.renderSelect(d.context, QueryParser.parseOql(d.core, "SELECT o.Total % 7 * 2 FROM Shop.Order AS o")).toString)
  }
}
