/*
 * Turns the column-source FROM items and path-style JOIN items of the context's query into joins
 * over mapped table names, with generated aliases and key-equality ON conditions. rewrite runs the
 * FROM pass before the JOIN pass. Each FROM item is renamed to its table. Each JOIN path such as
 * Object/association/Object is walked two parts at a time by expandJoinStep, and the steps share a
 * JoinState holding the previous alias and association end. Every produced join goes through
 * addJoin into joinList, which also keys each join's first member reference by its qualifier for
 * getAlias, while the context's from locations are marked resolved or removed as items are
 * rewritten.
 */
package com.dravivo;

import com.dravivo.ComparisonCondition.ComparisonOperator;
import com.dravivo.JoinSpec.JoinType;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites the from and join clauses of a query so they refer to table aliases with properly qualified columns.
 * 
 */
public class JoinRewriter
{
  private final AccessContext context;
  /**
   * Joins produced so far, created by the first addJoin call; getJoins returns null until then.
   */
  private FromClause joinList;
  private final ICore core;
  /**
   * Member references of added joins keyed by their qualifier; null until a join carrying members
   * is added.
   */
  private Map<String, AssociationReference> aliasMap;

  public JoinRewriter(AccessContext context)
  {
    this.context = context;
    this.core = context.getCore();
  }

  /**
   * The JOIN pass only appends to joinList; both passes read the query held by the context.
   */
  public void rewrite()
  {
    rewriteFromClauses();
    rewriteJoinClauses();
  }

  private void rewriteFromClauses()
  {
    SelectItemList fromClauses = context.getQuery().getFrom();
    if (fromClauses != null)
    {
      SqlNameMapper nameMapper = context.getNameMapper();
      for (NamedItem item : fromClauses.getItems())
      {
        // Named items that are not column sources are left unchanged.
        if (item instanceof ColumnSource)
          rewriteFromPath(nameMapper, (ColumnSource) item);
      }
    }
  }

  private void rewriteFromPath(SqlNameMapper nameMapper, ColumnSource reference)
  {
    // Only a single-part name is accepted in FROM; a path such as A/b/C throws.
    if (reference.getColumnCount() > 1)
      throw new ConnectionBusRuntimeException("From clauses don't support long paths.");

    IMetaObject childObject = MetaLookup.findMetaObject(core, reference.getFullName());

    String tableName = nameMapper.findTableName(childObject);
    reference.setName(tableName);

    // This runs after setName, so the location is removed under the mapped table name rather than
    // the object name.
    context.removeFromLocation(reference.getName());

  }

  private void rewriteJoinClauses()
  {
    FromClause joinClauses = context.getQuery().getJoins();

    if (joinClauses != null)
    {
      for (Join join : joinClauses.getItems())
        expandJoinElement(join);
    }
  }

  /**
   * Multi-part names are expanded into a chain of link joins and target joins, one step per
   * object/association/object triple.
   */
  public void expandJoinElement(Join joinElement)
  {
    TableName tableName = joinElement.getFrom();

    int partCount = tableName.getColumnCount();

    // A name with no parts cannot be expanded.
    if (partCount < 1)
      throw new ConnectionBusRuntimeException("Unknown size of join element '" + joinElement.toString() + "'.");

    if (partCount == 1)
    {
      expandSingleStepJoin(joinElement, tableName);
      return;
    }

    // An even count means the path starts with an association, e.g. items/Product; the main FROM
    // name is prefixed, giving Main/items/Product with three parts, and the count is re-read.
    if ((partCount % 2) == 0)
    {
      String mainTableName = context.getMainFrom().getName();
      tableName.setName(mainTableName + "/" + tableName.getFullName());
      partCount = tableName.getColumnCount();
    }

    // With five parts A/x/B/y/C, innerPartCount is 4: the step at p=0 handles A,x,B, and the step
    // at p=2 handles B,y,C and is last because 2+2 equals 4.
    int innerPartCount = partCount - 1;

    JoinState state = new JoinState();

    for (int p = 0; p < tableName.getColumnCount(); p += 2)
    {
      String objectName = tableName.getColumn(p);
      String associationName = tableName.getColumn(p + 1);
      String targetObjectName = tableName.getColumn(p + 2);

      boolean first = p == 0;
      boolean last = innerPartCount == p + 2;

      expandJoinStep(joinElement, tableName, state, first, last, objectName, associationName, targetObjectName);

      // Stopping at the last step keeps getColumn(p + 2) from reading past the final object.
      if (last)
        break;
    }
  }

  private void expandSingleStepJoin(Join joinElement, TableName tableName)
  {
    IMetaObject object = MetaLookup.findMetaObject(core, tableName.getFullName());
    SqlNameMapper nameMapper = context.getNameMapper();

    String tableNameString = nameMapper.findTableName(object);

    TableName newName = new TableName(tableNameString);

    // The cached location is looked up under the original object name, before renaming.
    CachedQuery cachedQuery = context.getFromLocations().get(tableName.getName());
    if (cachedQuery != null)
    {
      cachedQuery.markResolved();
    }

    String tableAlias = tableName.getAlias();

    if (tableAlias != null)
      newName.setAlias(tableAlias);

    Join newJoin = new Join(joinElement.getJoinType().getKind());
    newJoin.setFrom(newName);

    if (joinElement.getOn() != null)
      newJoin.setOn(joinElement.getOn());

    addJoin(newJoin);

    // Removed under the mapped table name, as in rewriteFromPath.
    context.removeFromLocation(newName.getName());
  }

  private void expandJoinStep(Join originalJoin, TableName originalName, JoinState state, boolean first, boolean last,
      String objectName, String associationName, String targetName)
  {
    // A leading @ marks the association as traversed in the inverted direction; the marker is
    // stripped before lookup.
    boolean inverted = associationName.startsWith("@");

    String accessName = inverted ? associationName.substring(1) : associationName;

    boolean systemAssoc = "System.owner".equals(accessName)
        || "System.changedBy".equals(accessName);

    AliasInfo parentObject = resolveJoinTarget(objectName, first, state, systemAssoc);

    IMetaObject targetObject = MetaLookup.findMetaObject(core, targetName);

    // For a system association the link is looked up on the target object instead of the parent
    // when it is inverted or the System.User isSubClassOf check against the target's name fails.
    boolean useSystemMember = systemAssoc && (inverted || !core.isSubClassOf("System.User", targetObject.getName()));

    AssociationEnd assocPath = findAssociationPath(accessName, inverted, useSystemMember, parentObject, targetObject);

    IMetaAssociation association = assocPath.getAssociation();

    String alias = deriveAlias(first, systemAssoc, objectName, parentObject, association);

    AssociationReference newPath = createAlias(first, parentObject, targetObject, association, alias, state);

    Join newJoin = createJoinElement(
        originalJoin.getJoinType().getKind(),
        first,
        systemAssoc,
        parentObject,
        assocPath,
        alias,
        newPath);

    boolean forceAddition = last;

    // The target table gets its own join on the last step, when the link came from the system
    // member lookup, or when neither end of the association equals the target object.
    if (useSystemMember || (!association.getParent().equals(targetObject) && !association.getChild().equals(targetObject)))
      forceAddition = true;

    // Otherwise only the link join is added, and the next step continues from its alias and
    // association end.
    if (!forceAddition)
    {
      if (newJoin != null)
        addJoin(newJoin);

      state.association = assocPath;
      state.alias = alias;
    }
    else
    {
      // createInnerJoin may reset state for the next step; the link join is added before the
      // target join, whose ON condition refers to the link alias.
      Join targetJoin = createInnerJoin(originalJoin, originalName, state, last, targetObject, parentObject.object, useSystemMember, assocPath, newPath, alias);

      if (newJoin != null)
        addJoin(newJoin);

      addJoin(targetJoin);

      if (last)
      {
        // Re-add all other joins on the same table name; inner joins take the
        // kind of the original join.

        Iterable<Join> otherJoins = context.getJoinResolver().takeJoins(targetJoin.getFrom().getName());

        if (otherJoins != null)
        {
          for (Join join : otherJoins)
          {
            if (JoinType.INNER.equals(join.getJoinType().getKind()))
              join.getJoinType().setKind(originalJoin.getJoinType().getKind());

            addJoin(join);
          }
        }
      }
    }
  }

  private AliasInfo resolveJoinTarget(String objectName, boolean first, JoinState state, boolean systemAssoc)
  {
    // Only the first step resolves against the query's FROM locations; later steps continue from
    // the alias left in state.
    return first ? resolveTargetWithQuery(objectName, systemAssoc) : resolveTargetFromAlias(objectName, state);
  }

  private AliasInfo resolveTargetWithQuery(String objectName, boolean systemAssoc)
  {
    CachedQuery cachedQuery = context.getFromLocations().get(objectName);

    if (cachedQuery == null)
      cachedQuery = context.getOptionalLocation(objectName);

    // A location without a path belongs to a sub query, which cannot carry joins.
    if (cachedQuery != null && cachedQuery.getPath() == null)
      throw new ConnectionBusRuntimeException("Query with sub query cannot contain join elements.");

    boolean aliasChanged = false;

    String queryObjectName;

    if (cachedQuery != null)
    {
      queryObjectName = cachedQuery.getPath().getObjectName();
      // When the location's path names a different object, objectName is an alias in the query and
      // is used as the table reference as it stands.
      aliasChanged = !queryObjectName.equals(objectName);
      // A first-step system association reuses the existing FROM table instead of adding a join,
      // so the location counts as resolved.
      if (systemAssoc)
        cachedQuery.markResolved();
    }
    else
    {
      queryObjectName = objectName;
    }

    IMetaObject objectMeta = MetaLookup.findMetaObject(core, queryObjectName);

    String tableNameString = aliasChanged ? objectName : context.getNameMapper().findTableName(objectMeta);

    String idColumn = context.getNameMapper().getColumnName(objectMeta.getName(), "id");

    return new AliasInfo(objectMeta, tableNameString, idColumn, aliasChanged);
  }

  /**
   * The parent is the alias left by the previous step; its key column is that step's association
   * target column, or the object's id column once createInnerJoin has cleared the association.
   */
  private AliasInfo resolveTargetFromAlias(String objectName, JoinState state)
  {
    IMetaObject objectMeta = MetaLookup.findMetaObject(core, objectName);

    String idColumn;

    if (state.association != null)
      idColumn = state.association.getTargetColumn();
    else
      idColumn = context.getNameMapper().getColumnName(objectMeta.getName(), "id");

    return new AliasInfo(objectMeta, state.alias, idColumn, false);
  }

  private AssociationEnd findAssociationPath(String accessName, boolean inverted, boolean systemAssoc, AliasInfo parentObject, IMetaObject targetObject)
  {
    // The system-member lookup starts from the target object with the connection inverted.
    if (systemAssoc)
      return createAssociationRef(targetObject, accessName, true);
    else
      return createAssociationRef(parentObject.object, accessName, inverted);
  }

  private AssociationEnd createAssociationRef(
      IMetaObject root,
      String associationName,
      boolean invertConnection)
  {
    IMetaAssociation metaAssoc = MetaLookup.findAssociation(root, associationName);

    if (metaAssoc == null)
      throw new ConnectionBusRuntimeException(
          "There isn't a meta association with name '"
              + associationName
              + "' of meta object '"
              + root.getName()
              + "'.");

    return new AssociationEnd(core, context.getNameMapper(), metaAssoc, root, invertConnection);
  }

  /**
   * A first-step system association adds no join, so its alias is the existing FROM reference:
   * objectName when the query aliased it, otherwise the parent's table name. Other cases get a
   * fresh alias built from the parent object name or the association name.
   */
  private String deriveAlias(boolean first, boolean systemAssoc, String objectName, AliasInfo parentObject, IMetaAssociation association)
  {
    String alias;

    if (systemAssoc)
    {
      if (first)
      {
        if (parentObject.aliased)
          alias = objectName;
        else
          alias = parentObject.alias;
      }
      else
        alias = aliasFor(parentObject.object.getName());
    }
    else
    {
      alias = aliasFor(association.getName());
    }

    return alias;
  }

  private AssociationReference createAlias(boolean first, AliasInfo parentObject, IMetaObject targetObject, 
      IMetaAssociation association, String alias, JoinState state)
  {
    AssociationReference newPath = new AssociationReference(association);
    newPath.setLabel(parentObject.alias);
    newPath.setAlias(alias);

    // When isSubClassOf holds for the association's parent and the parent object, the reference is
    // anchored on the parent alias, and on later steps it reads the previous link's target column.
    if (core.isSubClassOf(association.getParent(), parentObject.object))
    {
      newPath.setObject(parentObject.object);

      newPath.setTag(parentObject.alias);

      if (!first && state.association != null)
        newPath.setInternalName(state.association.getTargetColumn());
    }
    else
      newPath.setObject(targetObject);
    return newPath;
  }

  /**
   * Returns null for a first-step system association; otherwise a join whose ON compares the new
   * alias on the left with the parent alias and key column on the right.
   */
  private Join createJoinElement(JoinType kind, boolean first, boolean systemAssoc, 
      AliasInfo parentObject, AssociationEnd assocPath, String alias, AssociationReference newPath)
  {
    Join newJoin = null;

    if (systemAssoc)
    {
      if (first)
      {
    	// no join element necessary
    	newJoin = null;
      }
      else
      {
        SqlNameMapper nameMapper = context.getNameMapper();

        // The system link joins the parent object's table again under the fresh alias, matched on
        // its id column.
        newJoin = createEqualityJoin(kind, nameMapper.findTableName(parentObject.object), alias, nameMapper.getColumnName(
            parentObject.object.getName(),
            "id"), parentObject);

        TableName newName = newJoin.getFrom();

        // The tag moves to the fresh alias and the internal column is cleared, so the reference no
        // longer reads the previous link's column.
        newPath.setTag(alias);
        newPath.setInternalName(null);
        newPath.setQualifier(newName.getName());
        newName.setMembers(new AssociationReference[]
        { newPath });
      }
    }
    else
    {
      // A regular link joins the association's table, matched on its source column.
      newJoin = createEqualityJoin(kind, assocPath.getTableName(), alias, assocPath.getSourceColumn(), parentObject);

      TableName newName = newJoin.getFrom();

      newPath.setQualifier(newName.getName());
      newName.setMembers(new AssociationReference[]
      { newPath });
    }
    return newJoin;
  }

  /**
   * Builds kind JOIN objectName alias ON alias.leftColumn = parentAlias.parentColumn; e.g. alias
   * a1Items, left order_id and parent orders with id give a1Items.order_id = orders.id. The right
   * column is registered with the context.
   */
  private Join createEqualityJoin(
      JoinType kind,
      String objectName,
      String alias,
      String leftColumn,
      AliasInfo parentObject)
  {
    Join join = new Join(kind);

    join.setFrom(new TableName(objectName, alias));

    ComparisonCondition comparison = new ComparisonCondition(ComparisonOperator.EQUAL);
    MappedColumn leftPath = new MappedColumn(alias + "." + leftColumn);
    comparison.setLeft(leftPath);
    MappedColumn rightPath = new MappedColumn(parentObject.alias + '.' + parentObject.column);
    comparison.setRight(rightPath);

    context.registerAlias(rightPath);

    CompoundCondition condition = new CompoundCondition();
    condition.add(comparison);

    join.setOn(condition);

    return join;
  }

  private Join createInnerJoin(
      Join originalJoin, 
      TableName originalName,
      JoinState state, 
      boolean last, 
      IMetaObject targetObject,
      IMetaObject parentMeta, 
      boolean systemAssoc, 
      AssociationEnd assocPath, 
      AssociationReference newPath, 
      String alias)
  {
    SqlNameMapper nameMapper = context.getNameMapper();

    String objectTableName = nameMapper.findTableName(targetObject);

    TableName objectTable = new TableName(objectTableName);

    IMetaAssociation association = assocPath.getAssociation();

    // On the last step the target keeps the alias written in the original join, so references to
    // it in the query still match.
    if (last)
    {
      CachedQuery cq = context.getFromLocations().get(originalName.getName());
      // The original location is marked resolved only when the target join was forced for a reason
      // other than being last.
      if (cq != null && (systemAssoc || (!association.getParent().equals(targetObject) && !association.getChild().equals(targetObject))))
        cq.markResolved();

      String originalAlias = originalName.getAlias();

      if (originalAlias != null)
        objectTable.setAlias(originalAlias);
    }
    else
    {
      // An intermediate target gets a fresh alias and becomes the next step's parent, which then
      // keys on the target's id column because the association is cleared.
      String joinAlias = aliasFor(targetObject.getName());

      objectTable.setAlias(joinAlias);

      state.association = null;
      state.alias = joinAlias;
    }

    Join newJoin = new Join(originalJoin.getJoinType().getKind());
    newJoin.setFrom(objectTable);

    if (!core.isSubClassOf(association.getParent(), parentMeta))
      newPath.setTag(objectTable.getName());

    newPath.setQualifier(objectTable.getName());

    ComparisonCondition comparison = new ComparisonCondition(ComparisonOperator.EQUAL);

    String leftColumn;
    // For the system member the target row is matched on the association's source column,
    // otherwise on the target's id column; the right side is the link alias with the association's
    // target column.
    if (systemAssoc)
      leftColumn = assocPath.getSourceColumn();
    else
      leftColumn = nameMapper.getColumnName(targetObject.getName(), "id");
    MappedColumn leftColumnRef = new MappedColumn(objectTable.getName() + '.' + leftColumn);
    comparison.setLeft(leftColumnRef);

    String rightColumn = assocPath.getTargetColumn();
    MappedColumn rightColumnRef = new MappedColumn(alias + "." + rightColumn);
    comparison.setRight(rightColumnRef);

    context.registerAlias(rightColumnRef);

    CompoundCondition condition = new CompoundCondition();
    condition.add(comparison);

    newJoin.setOn(condition);

    // At the last step, the original ON condition is combined with the generated key equality.
    if (last && originalJoin.getOn() != null)
      mergeConditions(originalJoin.getOn(), condition);

    return newJoin;
  }

  /**
   * If operator or negation differ, the original is nested as one child; otherwise its children
   * are flattened in. E.g. an AND of two comparisons merged into the AND key equality gives three
   * children, while a negated original is added whole.
   */
  private void mergeConditions(CompoundCondition original, CompoundCondition condition)
  {
    if (!condition.getBooleanOperator().equals(original.getBooleanOperator()) || condition.isNegated() != original.isNegated())
    {
      condition.add(original);
    }
    else if (original.getConditions() != null)
    {
      for (ConditionExpression nested : original.getConditions())
        condition.add(nested);
    }
  }

  public AssociationReference getAlias(String name)
  {
    // Null when no join with members has been added.
    if (aliasMap == null)
      return null;

    return aliasMap.get(name);
  }

  /**
   * Appends the join unless the list already contains it, then registers its first member under
   * the member's qualifier; a duplicate join still re-registers its member.
   */
  public void addJoin(Join join)
  {
    if (joinList == null)
    {
      joinList = new FromClause();
      joinList.addItems(join);
    }
    else if (!joinList.containsItem(join))
    {
      joinList.addItems(join);
    }

    Set<AssociationReference> members = join.getFrom().getMembers();

    if (members != null && members.size() > 0)
    {
      if (aliasMap == null)
        aliasMap = new HashMap<String, AssociationReference>();

      AssociationReference reference = members.iterator().next();

      aliasMap.put(reference.getQualifier(), reference);
    }
  }

  private String aliasFor(String parentName)
  {
    // The next alias index keeps aliases distinct: index 3 and name Order give
    // toDbName("a3Order").
    return context.getNameMapper().toDbName("a" + context.nextAliasIndex() + parentName);
  }

  public FromClause getJoins()
  {
    return joinList;
  }

  /**
   * Parent of a join step: its meta object, the alias used in SQL, the key column the next ON
   * condition compares to, and whether the query's name was an alias for another object.
   */
  class AliasInfo
  {
    final IMetaObject object;
    final String alias;
    final String column;
    final boolean aliased;

    AliasInfo(IMetaObject object, String alias, String column, boolean aliased)
    {
      this.object = object;
      this.alias = alias;
      this.column = column;
      this.aliased = aliased;
    }
  }

  /**
   * State passed between steps of one path: the last link's association end, whose target column
   * keys the next step, and the alias of the current parent.
   */
  class JoinState
  {
    AssociationEnd association;
    String alias;

    private JoinState()
    {
    }
  }

}
