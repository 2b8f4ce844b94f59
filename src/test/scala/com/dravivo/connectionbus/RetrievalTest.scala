/*
 * Integration tests for reading data through the core on the started runtime: by identifier, by
 * XPath with paging, sorting and constraints, through aggregates, as OQL data tables, along
 * association paths, under a restricted role, and as binary file contents. The companion object
 * creates five cars and one owner once, before any test runs, and the tests assert exact results
 * derived from those rows. Each test opens its own system context through `system`. Because
 * `retCars` limits every query to plates starting with `RET-`, rows that other test classes leave
 * in the same database do not change the counts.
 */
package com.dravivo.connectionbus

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.{Arrays, LinkedHashMap => JLinkedHashMap}

import com.dravivo.core.session.SessionUsers
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.testing.StartedRuntime
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

object RetrievalTest {
  private def core = StartedRuntime.core
  private def system: IContext = core.createSystemContext()

  /** RET-A..RET-E: seats 1..5, RET-B and RET-D sold; RET-A belongs to an owner. */
  lazy val cars: Seq[IDravivoObject] = for ((plate, i) <- Seq("RET-C", "RET-A", "RET-E", "RET-B", "RET-D").zipWithIndex) yield {
    // Each car is created and committed in a fresh system context, and the for-yield collects the
    // committed objects in plate order C, A, E, B, D, so `cars(1)` is RET-A and `cars(3)` is
    // RET-B.
    val ctx = system
    val c = core.instantiate(ctx, "MyFirstModule.Car")
    c.setValue(ctx, "Plate", plate)
    // Seats come from the plate's last letter: 'C' - 'A' + 1 = 3, which gives A=1, B=2, C=3, D=4
    // and E=5, the figures the sums and averages below rely on.
    c.setValue(ctx, "Seats", Integer.valueOf(plate.last - 'A' + 1))
    c.setValue(ctx, "Sold", java.lang.Boolean.valueOf(plate == "RET-B" || plate == "RET-D"))
    core.commit(ctx, c)
  }
  lazy val owner: IDravivoObject = {
    val ctx = system
    val o = core.instantiate(ctx, "MyFirstModule.Owner")
    o.setValue(ctx, "Name", "Ann")
    core.commit(ctx, o)
    // Reading `cars` here forces the cars to be created first, so RET-A exists before the owner is
    // linked to it.
    val a = cars.find(_.getValue[String](ctx, "Plate") == "RET-A").get
    // The association is set on the car, so RET-A is the only car with an owner and the other four
    // keep it empty.
    a.setValue(ctx, "MyFirstModule.Car_Owner", o.getId)
    core.commit(ctx, a)
    o
  }

  /**
   * Touching both lazy values creates the data once for the whole class, before the first test and
   * in a fixed order.
   */
  @BeforeClass def data(): Unit = { cars; owner }
}

/** Retrieval through the connection bus on the started runtime (HSQLDB). */
class RetrievalTest {
  import RetrievalTest._

  /**
   * Reads the Plate of each object in list order, so the assertions that compare Seqs check order
   * as well as content.
   */
  private def plates(ctx: IContext, objects: java.util.List[IDravivoObject]): Seq[String] =
    objects.asScala.map(_.getValue[String](ctx, "Plate"))

  private val retCars = "//MyFirstModule.Car[starts-with(Plate, 'RET-')]"

  /**
   * Follows getCause until it reaches null and returns the last non-null throwable, which is `e`
   * itself when it has no cause.
   */
  private def rootCause(e: Throwable): Throwable = Iterator.iterate(e)(_.getCause).takeWhile(_ != null).toList.last

  @Test def byIdAndIdList(): Unit = {
    val ctx = system
    val one = core.retrieveId(ctx, cars.head.getId)
    assertEquals("RET-C", one.getValue[String](ctx, "Plate"))
    // The identifiers of RET-A, RET-E and RET-B, taken by their position in `cars`.
    val ids: java.util.List[IDravivoIdentifier] = Arrays.asList(cars(1).getId, cars(2).getId, cars(3).getId)
    assertEquals(Set("RET-A", "RET-E", "RET-B"), plates(ctx, core.retrieveIdList(ctx, ids)).toSet)
    val sort = new JLinkedHashMap[String, String]; sort.put("Plate", "asc")
    // Sorted by plate the three are A, B, E; two rows after skipping one gives B, E, which is how
    // the assertion reads the amount and offset arguments.
    assertEquals(Seq("RET-B", "RET-E"), plates(ctx, core.retrieveIdList(ctx, ids, 2, 1, sort)))
  }

  @Test def xpathPagingSortingAndConstraints(): Unit = {
    val ctx = system
    val desc = new JLinkedHashMap[String, String]; desc.put("Plate", "desc")
    // An amount of -1 returns every match here: all five plates in descending order.
    assertEquals(Seq("RET-E", "RET-D", "RET-C", "RET-B", "RET-A"), plates(ctx, core.retrieveXPathQuery(ctx, retCars, -1, 0, desc)))
    // Descending E, D, C, B, A; skipping two and taking two leaves C, B.
    assertEquals("page 2 of 2", Seq("RET-C", "RET-B"), plates(ctx, core.retrieveXPathQuery(ctx, retCars, 2, 2, desc)))
    // LinkedHashMap keeps insertion order, so Sold is the first sort key and Seats the second.
    val bySeats = new JLinkedHashMap[String, String]; bySeats.put("Sold", "asc"); bySeats.put("Seats", "desc")
    // Unsold first, each group by seats descending: E(5), C(3), A(1), then D(4), B(2).
    assertEquals(Seq("RET-E", "RET-C", "RET-A", "RET-D", "RET-B"), plates(ctx, core.retrieveXPathQuery(ctx, retCars, -1, 0, bySeats)))
    // Seats 3 and 4 fall in [3, 5), which matches RET-C and RET-D.
    assertEquals(Seq("RET-C", "RET-D"), plates(ctx, core.retrieveXPathQuery(ctx,
      "//MyFirstModule.Car[starts-with(Plate, 'RET-') and Seats >= 3 and Seats < 5]", -1, 0, { val m = new JLinkedHashMap[String, String]; m.put("Plate", "asc"); m })))
    // The constraint follows the association from car to owner and compares the owner's Name, so
    // only RET-A matches.
    assertEquals(Seq("RET-A"), plates(ctx, core.retrieveXPathQuery(ctx, "//MyFirstModule.Car[MyFirstModule.Car_Owner/MyFirstModule.Owner/Name = 'Ann']")))
  }

  @Test def decimalLiteralInAConstraint(): Unit = {
    val ctx = system
    val byPlate = new JLinkedHashMap[String, String]; byPlate.put("Plate", "asc")
    // Seats above 2.5 are 3, 4 and 5, which are cars C, D and E; the whole-number attribute is
    // compared with the fraction as given.
    assertEquals(Seq("RET-C", "RET-D", "RET-E"), plates(ctx, core.retrieveXPathQuery(ctx, "//MyFirstModule.Car[starts-with(Plate, 'RET-') and Seats > 2.5]", -1, 0, byPlate)))
    assertEquals("a decimal in a string", Seq("RET-C", "RET-D", "RET-E"),
      plates(ctx, core.retrieveXPathQuery(ctx, "//MyFirstModule.Car[starts-with(Plate, 'RET-') and Seats > '2.5']", -1, 0, byPlate)))
  }

  /** A text that is no date, compared with a date attribute, is refused as such, in XPath and in OQL. */
  @Test def textThatIsNoDateComparedWithADate(): Unit = {
    // Runs the body and returns "not refused" when nothing is thrown; otherwise it returns the
    // root cause's message, so the assertions check the innermost error text.
    def refusal(body: => Any): String =
      try { body; "not refused" } catch { case e: Exception => rootCause(e).getMessage }
    assertEquals("The value ''soon'' does not have a valid date time format.", refusal(core.retrieveXPathQuery(system, "//System.User[LastLogin > 'soon']")))
    assertEquals("The value ''soon'' does not have a valid date time format.", refusal(core.retrieveOQLDataTable(system, "SELECT Name FROM System.User WHERE LastLogin > 'soon'")))
  }

  /** An association compared with empty (IS NULL in OQL) finds the objects that have none. */
  @Test def emptyAssociation(): Unit = {
    val ctx = system
    // Every RET car except RET-A has no owner.
    assertEquals(Set("RET-B", "RET-C", "RET-D", "RET-E"), plates(ctx, core.retrieveXPathQuery(ctx, s"$retCars[MyFirstModule.Car_Owner = empty]")).toSet)
    assertEquals(4, core.retrieveOQLDataTable(ctx, "SELECT Plate FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%' AND MyFirstModule.Car_Owner IS NULL").getRowCount)
  }

  /** An empty collection of identifiers as an OQL parameter matches no row. */
  @Test def emptyIdentifierCollectionParameter(): Unit = {
    // The OQL request is built step by step so the `$owners` parameter can be given a collection
    // value.
    val r = core.createOQLTextGetRequest()
    r.setQuery("SELECT Plate FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%' AND MyFirstModule.Car_Owner IN $owners")
    val parameters = r.createParameterMap()
    parameters.putCollection("owners", java.util.Collections.emptyList[IDravivoIdentifier]())
    r.setParameters(parameters)
    assertEquals(0, core.retrieveOQLDataTable(system, r).getRowCount)
  }

  @Test def aggregates(): Unit = {
    val ctx = system
    // All five RET cars are counted.
    assertEquals(5L, core.retrieveXPathQueryAggregate(ctx, s"count($retCars)").longValue)
    // 1 + 2 + 3 + 4 + 5 = 15 seats.
    assertEquals(15.0, core.retrieveXPathQueryAggregateDouble(ctx, s"sum($retCars/Seats)").doubleValue, 0.0)
    // The sold cars are B(2) and D(4), so the average is 3.
    assertEquals(3.0, core.retrieveXPathQueryAggregateDouble(ctx, "avg(//MyFirstModule.Car[starts-with(Plate, 'RET-') and Sold = true()]/Seats)").doubleValue, 0.0)
    // Cars with fewer than 3 seats are A(1) and B(2); their mean is 1.5, not the 1 that integer
    // division would give.
    assertEquals("the mean of whole numbers keeps its fraction", 1.5,
      core.retrieveXPathQueryAggregateDouble(ctx, "avg(//MyFirstModule.Car[starts-with(Plate, 'RET-') and Seats < 3]/Seats)").doubleValue, 0.0)
    // A count with no matching row is 0, not null.
    assertEquals(0L, core.retrieveXPathQueryAggregate(ctx, "count(//MyFirstModule.Car[Plate = 'NONE'])").longValue)
  }

  @Test def oqlDataTable(): Unit = {
    val ctx = system
    val table = core.retrieveOQLDataTable(ctx,
      "SELECT Plate, Seats FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%' AND Sold = false ORDER BY Seats DESC")
    val rows = table.getRows.asScala.map(r => (r.getValue[String](ctx, 0), r.getValue[Number](ctx, 1).intValue))
    // The unsold cars by seats descending: E(5), C(3), A(1).
    assertEquals(Seq(("RET-E", 5), ("RET-C", 3), ("RET-A", 1)), rows)
    // Ordered by plate, A to E; two rows after skipping one gives B and C.
    val paged = core.retrieveOQLDataTable(ctx, "SELECT Plate FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%' ORDER BY Plate", 2, 1)
    assertEquals(Seq("RET-B", "RET-C"), paged.getRows.asScala.map(_.getValue[String](ctx, 0)))
    val grouped = core.retrieveOQLDataTable(ctx,
      "SELECT Sold, COUNT(*) AS n, SUM(Seats) AS s FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%' GROUP BY Sold ORDER BY Sold")
    // The unsold group is A, C, E with 3 rows and 1 + 3 + 5 = 9 seats; the sold group is B, D with
    // 2 rows and 2 + 4 = 6 seats; false sorts before true.
    assertEquals(Seq((false, 3L, 9L), (true, 2L, 6L)),
      grouped.getRows.asScala.map(r => (r.getValue[java.lang.Boolean](ctx, 0).booleanValue, r.getValue[Number](ctx, 1).longValue, r.getValue[Number](ctx, 2).longValue)))
  }

  @Test def oqlHavingCountOfAllRows(): Unit = {
    val ctx = system
    val table = core.retrieveOQLDataTable(ctx,
      "SELECT Sold, COUNT(*) AS n FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%' GROUP BY Sold HAVING COUNT(*) > 2")
    // Only the unsold group has more than two rows.
    assertEquals(Seq((false, 3L)), table.getRows.asScala.map(r => (r.getValue[java.lang.Boolean](ctx, 0).booleanValue, r.getValue[Number](ctx, 1).longValue)))
  }

  /** A column over an association keeps its alias: the row is read by it and the query sorts by it. */
  @Test def oqlAliasOfAColumnOverAnAssociation(): Unit = {
    val ctx = system
    val table = core.retrieveOQLDataTable(ctx, "SELECT Plate, MyFirstModule.Car_Owner/MyFirstModule.Owner/Name AS OwnerName " +
      "FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%' ORDER BY OwnerName, Plate")
    // Only RET-A reaches an owner; the other rows read null under the alias.
    assertEquals(Map("RET-A" -> "Ann", "RET-B" -> null, "RET-C" -> null, "RET-D" -> null, "RET-E" -> null),
      table.getRows.asScala.map(r => r.getValue[String](ctx, "Plate") -> r.getValue[String](ctx, "OwnerName")).toMap)
  }

  @Test def oqlGroupedByAPathOverAnAssociation(): Unit = {
    val ctx = system
    val table = core.retrieveOQLDataTable(ctx, "SELECT MyFirstModule.Car_Owner/MyFirstModule.Owner/Name, COUNT(*) FROM MyFirstModule.Car " +
      "WHERE Plate LIKE 'RET-%' GROUP BY MyFirstModule.Car_Owner/MyFirstModule.Owner/Name")
    // The four cars without an owner group under a null name.
    assertEquals(Map("Ann" -> 1L, (null: String) -> 4L), table.getRows.asScala.map(r => r.getValue[String](ctx, 0) -> r.getValue[Number](ctx, 1).longValue).toMap)
  }

  /** A column on a path read after one on a deeper path through it comes from its own entity. */
  @Test def oqlColumnsOnAPathAndOnADeeperPath(): Unit = {
    val ctx = system
    // A document linked to RET-A, so its car's path and the deeper path to Ann both resolve.
    val d = core.instantiate(ctx, "MyFirstModule.CarDocument")
    d.setValue(ctx, "Title", "RET-DOC")
    d.setValue(ctx, "MyFirstModule.CarDocument_Car", cars(1).getId)
    core.commit(ctx, d)
    val table = core.retrieveOQLDataTable(ctx, "SELECT MyFirstModule.CarDocument_Car/MyFirstModule.Car/MyFirstModule.Car_Owner/MyFirstModule.Owner/Name AS O, " +
      "MyFirstModule.CarDocument_Car/MyFirstModule.Car/Plate AS P FROM MyFirstModule.CarDocument WHERE Title = 'RET-DOC'")
    assertEquals(Seq(("Ann", "RET-A")), table.getRows.asScala.map(r => (r.getValue[String](ctx, "O"), r.getValue[String](ctx, "P"))))
  }

  @Test def oqlCaseWithTextResults(): Unit = {
    val ctx = system
    val table = core.retrieveOQLDataTable(ctx,
      "SELECT CASE WHEN Seats > 2 THEN 'big' ELSE 'small' END AS Kind FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%' ORDER BY Plate")
    // Ordered by plate, the seats are 1, 2, 3, 4, 5; only the first two are not above 2.
    assertEquals(Seq("small", "small", "big", "big", "big"), table.getRows.asScala.map(_.getValue[String](ctx, 0)))
  }

  @Test def associationDepthAndPath(): Unit = {
    val ctx = system
    // One row at offset 0 with an empty sort map and a trailing argument of 1; the next line
    // expects the owner's identifier to be readable on the car.
    val a = core.retrieveXPathQuery(ctx, "//MyFirstModule.Car[Plate = 'RET-A']", 1, 0, new JLinkedHashMap[String, String], 1).get(0)
    assertEquals(owner.getId, a.getValue[IDravivoIdentifier](ctx, "MyFirstModule.Car_Owner"))
    // The owner association is followed from the car to Ann.
    assertEquals(Seq("Ann"), core.retrieveByPath(ctx, a, "MyFirstModule.Car_Owner").asScala.map(_.getValue[String](ctx, "Name")))
    // The same association followed from the owner side leads back to RET-A.
    assertEquals(Seq("RET-A"), plates(ctx, core.retrieveByPath(ctx, owner, "MyFirstModule.Car_Owner")))
  }

  /** The Viewer role reads Car under the rule [Sold = false()]; the system context reads every car. */
  @Test def accessRulesOfTheUsersRole(): Unit = {
    val ctx = system
    val role = core.retrieveXPathQuery(ctx, "//System.UserRole[Name = 'Viewer']").get(0)
    val user = core.instantiate(ctx, "System.User")
    user.setValue(ctx, "Name", "viewer1")
    user.setValue(ctx, "Password", "Viewer123")
    // The new user gets only the Viewer role, which sets the rules the later reads and writes are
    // checked against.
    user.setValue(ctx, "System.UserRoles", Arrays.asList(role.getId))
    core.commit(ctx, user)
    val session = core.login("viewer1", "Viewer123")
    val viewer = session.createContext()

    val sort = new JLinkedHashMap[String, String]; sort.put("Plate", "asc")
    // The viewer sees only the unsold cars, A, C and E.
    assertEquals(Seq("RET-A", "RET-C", "RET-E"), plates(viewer, core.retrieveXPathQuery(viewer, retCars, -1, 0, sort)))
    assertEquals(3L, core.retrieveXPathQueryAggregate(viewer, s"count($retCars)").longValue)
    assertEquals("an OQL count of the rows in reach", 3L, core.retrieveOQLDataTable(viewer,
      "SELECT COUNT(*) FROM MyFirstModule.Car WHERE Plate LIKE 'RET-%'").getRows.get(0).getValue[Number](viewer, 0).longValue)
    // cars(3) is RET-B, which is sold, so the viewer reads null for it.
    assertNull("a sold car is out of the viewer's reach", core.retrieveId(viewer, cars(3).getId))
    // The system context still counts all five, which shows the limit comes from the viewer's
    // context.
    assertEquals(5L, core.retrieveXPathQueryAggregate(ctx, s"count($retCars)").longValue)
    // RET-C is unsold, so the viewer can read it and it serves as the target of the refused
    // writes.
    val some = core.retrieveId(viewer, cars.head.getId)
    // AssertionError is rethrown so that `fail` cannot be caught as a refusal; any other error
    // must have a root message that mentions security or denied, in any case and across lines.
    def refused(what: String)(body: => Any): Unit =
      try { body; fail(what + " should be refused") } catch { case e: AssertionError => throw e; case e: Throwable =>
        val root = rootCause(e)
        // String.valueOf turns a null message into the text "null", so the match fails instead of
        // throwing.
        assertTrue(what + ": " + root, String.valueOf(root.getMessage).matches("(?is).*(security|denied).*")) }
    refused("writing the read-only Plate")(some.setValue(viewer, "Plate", "RET-X"))
    refused("deleting without delete rights")(core.delete(viewer, some))
    refused("creating without create rights")(core.instantiate(viewer, "MyFirstModule.Car"))
    // The refused delete left the car in place.
    assertNotNull(core.retrieveId(ctx, cars.head.getId))
  }

  /** Rows of a specialization found through the generalization get the specialization's own attributes. */
  @Test def specializationReadThroughTheGeneralization(): Unit = {
    val ctx = system
    val doc = core.instantiate(ctx, "MyFirstModule.CarDocument")
    doc.setValue(ctx, "Title", "insurance")
    doc.setValue(ctx, "Name", "insurance.txt")
    core.commit(ctx, doc)
    // The query names the generalization System.FileDocument, yet the row must still carry
    // CarDocument's own Title.
    val found = core.retrieveXPathQuery(ctx, "//System.FileDocument[Name = 'insurance.txt']")
    assertEquals("insurance", found.get(0).getValue[String](ctx, "Title"))
  }

  @Test def binaryContentsStoredAndReadBack(): Unit = {
    val ctx = system
    val doc = core.instantiate(ctx, "MyFirstModule.CarDocument")
    doc.setValue(ctx, "Title", "registration")
    core.commit(ctx, doc)
    val text = "registration of RET-A"
    // Stores the text as the document's contents under the file name reg.txt; the reads below
    // check that the name, the HasContents flag and the bytes come back.
    core.storeFileDocumentContent(ctx, doc, "reg.txt", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
    val again = core.retrieveId(ctx, doc.getId)
    assertEquals("reg.txt", again.getValue[String](ctx, "Name"))
    assertEquals(true, again.getValue[java.lang.Boolean](ctx, "HasContents"))
    assertEquals(text, IOUtils.toString(core.getFileDocumentContent(ctx, again), StandardCharsets.UTF_8))

    val bus = StartedRuntime.launcher.getRuntime.getMainComponent.connectionBus
    // The bytes include zero, both signed byte limits and -1, so any change or sign loss would
    // show in the comparison.
    val bytes = Array[Byte](0, 1, 2, -1, 127, -128)
    // The binary field is written and read through the connection bus directly, on RET-C.
    bus.commitBinaryField(ctx, cars.head, "Data", new ByteArrayInputStream(bytes), bytes.length)
    assertArrayEquals(bytes, IOUtils.toByteArray(bus.retrieveBinaryField(ctx, cars.head, "Data")))
  }

  /** An aggregate over a path keeps the end step's condition beside the earlier step's subquery. */
  @Test def aggregateOverAPathKeepsTheEndStepsCondition(): Unit = {
    // Owners who have RET-A, then all of their cars: Ann owns only RET-A.
    val annsCars = "//MyFirstModule.Owner[MyFirstModule.Car_Owner/MyFirstModule.Car/Plate = 'RET-A']/MyFirstModule.Car_Owner/MyFirstModule.Car"
    // RET-A is unsold, so the condition on the final step gives 1 for Sold = false and 0 for Sold
    // = true.
    assertEquals(1L, core.retrieveXPathQueryAggregate(system, s"count($annsCars[Sold = false()])").longValue)
    assertEquals(0L, core.retrieveXPathQueryAggregate(system, s"count($annsCars[Sold = true()])").longValue)
  }

  /** Ids of several specializations, sorted and paged, are read as one list through their generalization. */
  @Test def idListOfSeveralTypesSortedAndPaged(): Unit = {
    val ctx = system
    // Creates and commits an object of the given entity with only its Name set, and returns its
    // identifier.
    def file(entity: String, name: String) = { val f = core.instantiate(ctx, entity); f.setValue(ctx, "Name", name); core.commit(ctx, f).getId }
    val ids = Arrays.asList(file("MyFirstModule.CarDocument", "ids-b.txt"), file("System.Image", "ids-c.txt"), file("System.FileDocument", "ids-a.txt"))
    val byName = new JLinkedHashMap[String, String]; byName.put("Name", "asc")
    // By name the files are ids-a (FileDocument), ids-b (CarDocument) and ids-c (Image); the first
    // two come back even though they are of different entities.
    assertEquals(Seq("ids-a.txt", "ids-b.txt"), core.retrieveIdList(ctx, ids, 2, 0, byName).asScala.map(_.getValue[String](ctx, "Name")))
  }

  /** A new document's car and the car's owner, and a changed user's roles (a reference set), from the context's state. */
  @Test def byIdWithSchemaFromTheContextsState(): Unit = {
    // Builds a retrieval schema for the entity, nesting one association schema per pair, so the
    // calls below describe the path document to car to owner.
    def schema(entity: String, associations: (String, IRetrievalSchema)*): IRetrievalSchema = {
      val s = core.createRetrievalSchema(); s.setMetaObjectName(entity)
      for ((a, sub) <- associations) s.addMetaAssociationSchema(core.createMetaAssociationSchema(a, sub))
      s
    }
    SessionUsers.user("schema1", "Schema-Pa55word!")
    val session = core.login("schema1", "Schema-Pa55word!")
    try {
      // A sudo clone of the logged-in user's context, so the reads come from this session's state.
      val ctx = session.createContext().createSudoClone()
      // The document is never committed; its car link exists only in the context's state, and the
      // retrieval must still follow it.
      val doc = core.instantiate(ctx, "MyFirstModule.CarDocument")
      doc.setValue(ctx, "MyFirstModule.CarDocument_Car", cars(1).getId)
      val viaCar = schema("MyFirstModule.CarDocument", "MyFirstModule.CarDocument_Car" -> schema("MyFirstModule.Car", "MyFirstModule.Car_Owner" -> schema("MyFirstModule.Owner")))
      // The document, RET-A and RET-A's owner make up the result.
      assertEquals(Set(doc.getId, cars(1).getId, owner.getId), core.retrieveByIdWithSchema(ctx, doc.getId, viaCar).asScala.map(_.getId).toSet)

      val user = core.getUser(ctx, "schema1").getDravivoObject
      val changes = new java.util.HashMap[String, String]; changes.put("Blocked", "false")
      // The user is changed but not committed, so the roles must be read from the changed object
      // in the context.
      core.change(ctx, user, changes)
      val role = core.retrieveXPathQuery(ctx, "//System.UserRole[Name = 'User']").get(0)
      assertEquals(Set(user.getId, role.getId), core.retrieveByIdWithSchema(ctx, user.getId,
        schema("System.User", "System.UserRoles" -> schema("System.UserRole"))).asScala.map(_.getId).toSet)
    } finally core.logout(session)
  }
}
