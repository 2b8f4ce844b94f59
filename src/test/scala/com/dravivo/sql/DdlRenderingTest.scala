/*
 * Each test renders one schema change for every database type through DialectFixture.check. It
 * builds a fresh order table with orderTable, makes one or two DdlDialect render calls whose
 * commands ddl collects, and compares the SQL with the expected list for that type. Where two
 * calls are made their lists are concatenated, so the expected statements follow the call order.
 * The expectations show the naming rules: HSQLDB and PostgreSQL quote lowercased names, SQL Server
 * puts them in brackets, and Oracle quotes them uppercased.
 */
package com.dravivo.sql

import java.sql.Types

import com.dravivo._
import com.dravivo.DatabaseType._
import com.dravivo.sql.DialectFixture.check
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The schema changes the connection bus makes (SchemaUpdatePlanner runs them through the
 * DdlDialect renderers), rendered for each of the four databases. HSQLDB and PostgreSQL also
 * run this SQL when the runtime starts on them; SQL Server's and Oracle's is only rendered here.
 */
class DdlRenderingTest {

  /**
   * The id column comes first, then the attributes in the order orderTable adds them, then the
   * owner and changedBy association columns. A String of length 20 becomes VARCHAR_IGNORECASE(20),
   * varchar(20), nvarchar(20) or nvarchar2(20). The Float becomes DOUBLE, float8, float(53) or
   * binary_double. The auto-number and the references take the same type as id.
   */
  @Test def entityTableHoldsIdPrimaryKeyAttributesAndSystemColumns(): Unit = check(Map(
    HSQLDB -> Seq("CREATE TABLE \"shop$order\" (\n\t\"id\" BIGINT NOT NULL,\n\t\"reference\" VARCHAR_IGNORECASE(20) NULL,\n\t\"total\" DOUBLE NULL," +
      "\n\t\"createddate\" TIMESTAMP NULL,\n\t\"number\" BIGINT NULL,\n\t\"system$owner\" BIGINT NULL,\n\t\"system$changedby\" BIGINT NULL,\n\tPRIMARY KEY(\"id\"))"),
    POSTGRESQL -> Seq("CREATE TABLE \"shop$order\" (\n\t\"id\" int8 NOT NULL,\n\t\"reference\" varchar(20) NULL,\n\t\"total\" float8 NULL," +
      "\n\t\"createddate\" timestamp NULL,\n\t\"number\" int8 NULL,\n\t\"system$owner\" int8 NULL,\n\t\"system$changedby\" int8 NULL,\n\tPRIMARY KEY(\"id\"))"),
    SQLSERVER -> Seq("CREATE TABLE [shop$order] (\n\t[id] bigint NOT NULL,\n\t[reference] nvarchar(20) NULL,\n\t[total] float(53) NULL," +
      "\n\t[createddate] datetime2(3) NULL,\n\t[number] bigint NULL,\n\t[system$owner] bigint NULL,\n\t[system$changedby] bigint NULL,\n\tPRIMARY KEY([id]))"),
    ORACLE -> Seq("CREATE TABLE \"SHOP$ORDER\" (\n\t\"ID\" number(20) NOT NULL,\n\t\"REFERENCE\" nvarchar2(20) NULL,\n\t\"TOTAL\" binary_double NULL," +
      "\n\t\"CREATEDDATE\" TIMESTAMP(3) NULL,\n\t\"NUMBER\" number(20) NULL,\n\t\"SYSTEM$OWNER\" number(20) NULL,\n\t\"SYSTEM$CHANGEDBY\" number(20) NULL,\n\tPRIMARY KEY(\"ID\"))")
  )) { d =>
    val table = d.orderTable()
    // The placeholder is the command list that ddl creates, and the render call appends the CREATE
    // TABLE to it.
    d.ddl(d.dialect.renderCreateTable(_, table))
  }

  /** An index lists its columns, then the id; SQL Server names the table when dropping it. */
  @Test def indexIsCreatedOverItsColumnsAndIdAndDroppedByName(): Unit = check(Map(
    HSQLDB -> Seq("CREATE INDEX \"idx_shop$order_reference\" ON \"shop$order\"\n\t(\"reference\",\"id\")", "DROP INDEX \"idx_shop$order_reference\""),
    POSTGRESQL -> Seq("CREATE INDEX \"idx_shop$order_reference\" ON \"shop$order\"\n\t(\"reference\",\"id\")", "DROP INDEX \"idx_shop$order_reference\""),
    SQLSERVER -> Seq("CREATE INDEX [idx_shop$order_reference] ON [shop$order]\n\t([reference],[id])", "DROP INDEX [idx_shop$order_reference] ON [shop$order]"),
    ORACLE -> Seq("CREATE INDEX \"IDX_SHOP$ORDER_REFERENCE\" ON \"SHOP$ORDER\"\n\t(\"REFERENCE\",\"ID\")", "DROP INDEX \"IDX_SHOP$ORDER_REFERENCE\"")
  )) { d =>
    // orderTable gives the table a single index, on Reference, so head is that index.
    val index = d.orderTable().getIndexes.asScala.head
    // Create comes before drop in the expected lists because the two outputs are joined in this
    // order.
    d.ddl(d.dialect.renderCreateIndex(_, index)) ++ d.ddl(d.dialect.renderDropIndex(_, index))
  }

  /** An auto-number's sequence; SQL Server keeps sequences as rows of the system sequence table. */
  @Test def autoNumberSequenceIsCreatedAndDropped(): Unit = check(Map(
    HSQLDB -> Seq("CREATE SEQUENCE \"shop$order_number_mxseq\" AS BIGINT START WITH 1", "DROP SEQUENCE \"shop$order_number_mxseq\""),
    POSTGRESQL -> Seq("CREATE SEQUENCE \"shop$order_number_mxseq\"", "DROP SEQUENCE \"shop$order_number_mxseq\""),
    SQLSERVER -> Seq(),
    ORACLE -> Seq("CREATE SEQUENCE \"SHOP$ORDER_NUMBER_MXSEQ\"", "DROP SEQUENCE \"SHOP$ORDER_NUMBER_MXSEQ\"")
  )) { d =>
    // This is the sequence orderTable attached to the auto-number, named by getSequenceName as
    // shop$order_number_mxseq. For SQL Server neither call adds a command, hence its empty
    // expectation.
    val sequence = d.column(d.orderTable(), "Number").getSequence
    d.ddl(d.dialect.renderCreateSequence(_, sequence)) ++ d.ddl(d.dialect.renderDropSequence(_, sequence))
  }

  @Test def columnIsAddedRenamedAndDropped(): Unit = check(Map(
    HSQLDB -> Seq("ALTER TABLE \"shop$order\"\n\tADD \"note\" VARCHAR_IGNORECASE(200) NULL",
      "ALTER TABLE \"shop$order\" ALTER COLUMN \"note\" RENAME TO \"remark\"", "ALTER TABLE \"shop$order\"\n\tDROP COLUMN \"note\""),
    POSTGRESQL -> Seq("ALTER TABLE \"shop$order\"\n\tADD \"note\" varchar(200) NULL",
      "ALTER TABLE \"shop$order\" RENAME COLUMN \"note\" TO \"remark\"", "ALTER TABLE \"shop$order\"\n\tDROP COLUMN \"note\""),
    SQLSERVER -> Seq("ALTER TABLE [shop$order]\n\tADD [note] nvarchar(200) NULL",
      "EXEC sp_rename '[shop$order].[note]', 'remark', 'COLUMN'", "ALTER TABLE [shop$order]\n\tDROP COLUMN [note]"),
    ORACLE -> Seq("ALTER TABLE \"SHOP$ORDER\"\n\tADD \"NOTE\" nvarchar2(200) NULL",
      "ALTER TABLE \"SHOP$ORDER\" RENAME COLUMN \"NOTE\" TO \"REMARK\"", "ALTER TABLE \"SHOP$ORDER\"\n\tDROP COLUMN \"NOTE\"")
  )) { d =>
    val table = d.orderTable()
    // The column is built apart from the table and never added to it; the render calls take it
    // directly. Its NVARCHAR length 200 appears as (200) in each dialect's type, and the attribute
    // name Note maps to note, or to NOTE on Oracle.
    val note = new Column(table, d.names.mapColumnName("Shop.Order", "Note"), Types.NVARCHAR, 200, null, false, false)
    // The drop still names note because the rename only renders SQL and leaves the column object
    // unchanged. The new name Remark maps to remark, which SQL Server's sp_rename takes without
    // brackets.
    d.ddl(d.dialect.renderAddColumn(_, note)) ++ d.ddl(d.dialect.renderRenameColumn(_, note, d.names.mapColumnName("Shop.Order", "Remark"))) ++
      d.ddl(d.dialect.renderDropColumn(_, note))
  }

  /** SQL Server can't change the type of an indexed column: its indexes are dropped and made again. */
  @Test def columnTypeIsWidened(): Unit = check(Map(
    HSQLDB -> Seq("ALTER TABLE \"shop$order\" ALTER COLUMN \"reference\" SET DATA TYPE VARCHAR_IGNORECASE(400)"),
    POSTGRESQL -> Seq("ALTER TABLE \"shop$order\" ALTER COLUMN \"reference\" TYPE varchar(400)"),
    SQLSERVER -> Seq("DROP INDEX [idx_shop$order_reference] ON [shop$order]", "ALTER TABLE [shop$order] ALTER COLUMN [reference] nvarchar(400)",
      "CREATE INDEX [idx_shop$order_reference] ON [shop$order]\n\t([reference],[id])"),
    ORACLE -> Seq("ALTER TABLE \"SHOP$ORDER\" MODIFY (\"REFERENCE\" nvarchar2(400))")
  )) { d =>
    val reference = d.column(d.orderTable(), "Reference")
    // The copy with length 400 is the new column and the original is the old one, so reference
    // goes from 20 to 400 characters.
    d.ddl(d.dialect.renderAlterColumnType(_, reference.copy().setLength(400), reference))
  }

  @Test def columnIsMadeRequired(): Unit = check(Map(
    HSQLDB -> Seq("ALTER TABLE \"shop$order\" ALTER COLUMN \"reference\" SET NOT NULL"),
    POSTGRESQL -> Seq("ALTER TABLE \"shop$order\" ALTER COLUMN \"reference\"  SET NOT NULL"),
    SQLSERVER -> Seq("ALTER TABLE [shop$order] ALTER COLUMN [reference] nvarchar(20) NOT NULL"),
    ORACLE -> Seq("ALTER TABLE \"SHOP$ORDER\" MODIFY (\"REFERENCE\" nvarchar2(20) NOT NULL)")
  )) { d =>
    // Only the copy is set required. SQL Server and Oracle restate the column's type, nvarchar(20)
    // or nvarchar2(20), with NOT NULL, while HSQLDB and PostgreSQL just add SET NOT NULL.
    d.ddl(d.dialect.renderAlterColumnRequired(_, d.column(d.orderTable(), "Reference").copy().setRequired(true)))
  }

  @Test def tableIsRenamed(): Unit = check(Map(
    HSQLDB -> Seq("ALTER TABLE \"shop$order\" RENAME TO \"shop$purchase\""),
    POSTGRESQL -> Seq("ALTER TABLE \"shop$order\" RENAME TO \"shop$purchase\""),
    SQLSERVER -> Seq("EXEC sp_rename 'shop$order', 'shop$purchase'"),
    ORACLE -> Seq("ALTER TABLE \"SHOP$ORDER\" RENAME TO \"SHOP$PURCHASE\"")
  )) { d =>
    // The table keeps its current name shop$order. The target Shop.Purchase is mapped by the same
    // rules, to shop$purchase or SHOP$PURCHASE.
    d.ddl(d.dialect.renderTableName(_, d.orderTable(), d.names.mapTableName("Shop.Purchase")))
  }
}
