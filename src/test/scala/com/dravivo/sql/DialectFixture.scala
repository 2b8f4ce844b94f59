package com.dravivo.sql

import java.util.UUID

import com.dravivo._
import com.dravivo.core.component.{ICore, LocalComponent}
import com.dravivo.host.HostLogManager
import com.dravivo.logging.LogLevel
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.testing.Stub

import scala.collection.JavaConverters._

/**
 * The connection bus of one database type, joined as ConnectionBus joins it: the settings give
 * Database.create its connector, the connection manager and the JDBC data store are built on it,
 * and the data store picks the query renderer (Database.getQueryRenderer) and the DDL renderer
 * set (DdlDialect.create) by the database type. Nothing here connects: the component and its
 * core are stand-ins answering loggers and the system context only, the server version is set as
 * testConnection would set it from the server's metadata, and statements are rendered, never run.
 */
class DialectFixture(val databaseType: DatabaseType) {
  private val logs = new HostLogManager(LogLevel.NONE)
  val context: IContext = Stub[IContext] { case ("isInTransaction", _) => false }
  val core: ICore = Stub[ICore] {
    case ("getLogger", Seq(name: String)) => logs.getLogNode(name)
    case ("isInDevelopment", _) => false
    case ("createSystemContext", _) => context
  }
  val component: LocalComponent = Stub[LocalComponent] { case ("core", _) => core; case ("name", _) => "Main"; case ("createSystemContext", _) => context }

  private val settings = new ConnectionSettings("default", databaseType, null, "db.example:1234", "app", "user", "secret", false,
    new java.util.HashMap[String, Object]())
  val manager = new ConnectionManager(Database.create(settings, logs.getLogNode("ConnectionBus")), true)
  val store = new JdbcDataStore(component, manager, new MappingRegistry, SqlNameMapper.create(settings.getNamingConvention))
  store.initialize()
  // testConnection passes the server's major and minor version to the name mapper; SQL Server's
  // column types depend on it.
  private val (major, minor) = databaseType match {
    case DatabaseType.HSQLDB => (2, 7); case DatabaseType.POSTGRESQL => (15, 0)
    case DatabaseType.SQLSERVER => (15, 0); case DatabaseType.ORACLE => (19, 0)
  }
  store.getNameMapper.setMajorVersion(major)
  store.getNameMapper.setMinorVersion(minor)
  val dialect: DdlDialect = DdlDialect.create(store)
  def renderer: QueryRenderer = store.getQueryRenderer
  def names: SqlNameMapper = store.getNameMapper

  /** The column of a table built by orderTable, by its attribute name. */
  def column(table: Table, attribute: String): Column = table.getColumn(names.mapColumnName("Shop.Order", attribute))

  /** Runs one of the dialect's render calls and returns the SQL of the commands it added. */
  def ddl(render: java.util.List[SqlCommand] => Unit): Seq[String] = {
    val commands = new java.util.ArrayList[SqlCommand]
    render(commands)
    commands.asScala.map(_.getSql)
  }

  /**
   * The table of an entity "Shop.Order" with a string, a decimal and an auto-number attribute,
   * its owner and changedBy associations and an index on Reference descending, built as
   * SchemaModelBuilder and TableBuilder build entity tables.
   */
  def orderTable(): Table = {
    val entity = new Entity(UUID.randomUUID, "Shop.Order", names.mapTableName("Shop.Order"), null)
    def attribute(name: String, t: PrimitiveType, length: Int, default: String) = {
      val a = new Attribute(UUID.randomUUID, entity, name, names.mapColumnName("Shop.Order", name), t, length, default)
      entity.addAttribute(a); a
    }
    val reference = attribute("Reference", PrimitiveType.String, 20, null)
    attribute("Total", PrimitiveType.Float, 0, null)
    attribute("createdDate", PrimitiveType.DateTime, 0, null)
    val number = attribute("Number", PrimitiveType.AutoNumber, 0, "1")
    number.setSequence(new AttributeSequence(number, names.getSequenceName(number), 1L, Long.box(0L)))
    val account = new Entity(UUID.randomUUID, "System.User", names.mapTableName("System.User"), null)
    for (system <- Seq("System.owner", "System.changedBy"))
      entity.addParentAssociation(new Association(UUID.randomUUID, system, null, entity, account,
        null, names.mapColumnName("Shop.Order", system)))
    val index = new EntityIndexSpec(UUID.randomUUID, entity, names.getIndexName("Shop.Order", "Reference"))
    index.addIndexColumn(new EntityIndexColumn(index.getId, reference, SortDirection.DESC))
    entity.addIndex(index)
    new TableBuilder(store).createEntityTable(entity)
  }
}

object DialectFixture {
  /** The four connection buses, built once per test class (the data store keeps two closer threads). */
  lazy val all: Seq[DialectFixture] = DatabaseType.values.toSeq.map(new DialectFixture(_))

  /** Checks what each dialect renders against the text expected of it, naming the dialect on a mismatch. */
  def check[T](expected: Map[DatabaseType, T])(rendered: DialectFixture => T): Unit = {
    org.junit.Assert.assertEquals(DatabaseType.values.toSet, expected.keySet)
    for (d <- all) org.junit.Assert.assertEquals(d.databaseType.toString, expected(d.databaseType), rendered(d))
  }
}
