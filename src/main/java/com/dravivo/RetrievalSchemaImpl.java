/*
 * Mutable description of how objects are retrieved: paging by offset and amount, fetch size, sort
 * expressions, association depth, which primitives and associations to include, aggregate row
 * definitions and distinctness. Most collections are created up front, but the meta object list
 * starts null and is made on the first addMetaObject. copyFrom overwrites every field from another
 * schema; its lists and sets are new containers holding the same element objects, while
 * association schemas are rebuilt recursively.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.AggregateFunction;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class RetrievalSchemaImpl implements IRetrievalSchema {
  private long offset;
  private long amount;
  private int fetchSize;
  private List<ISortExpression> sortExpressions = new ArrayList<>();
  private int associationDepth;
  private boolean useOnlyDeclaredMembers;
  /**
   * Stays null until addMetaObject is called or copyFrom reads a source that has meta objects, so
   * getMetaObjects may return null.
   */
  private List<IMetaObject> metaObjects;
  private String metaObjectName;
  private List<IMetaAssociationSchema> metaAssociationSchemas = new ArrayList<>();
  private Collection<String> metaPrimitiveNames = new HashSet<>(); // Using set for unique.
  private List<LinkedHashMap<String, AggregateFunction>> aggregateRowDefinitions = new ArrayList<>();
  private boolean distinct;

  @Override
  public long getOffset() {
    return offset;
  }

  @Override
  public void setOffset(long offset) {
    this.offset = offset;
  }

  @Override
  public long getAmount() {
    return amount;
  }

  @Override
  public void setAmount(long amount) {
    this.amount = amount;
  }

  @Override
  public void addSortExpressions(ISortExpression... sortExpressions) {
    for (ISortExpression sortExpression : sortExpressions) {
      this.sortExpressions.add(sortExpression);
    }
  }

  /**
   * Builds the expression, appends it after any existing ones and returns it, so the caller can
   * still change its member or direction.
   */
  public SortExpressionImpl appendSortExpression(String memberName, ISortExpression.SortDirection direction) {
    SortExpressionImpl sortExpression = new SortExpressionImpl(memberName, direction);
    sortExpressions.add(sortExpression);
    return sortExpression;
  }

  @Override
  public List<ISortExpression> getSortExpressions() {
    // Returns the internal list itself, so changes made through it alter this schema's sort
    // expressions.
    return sortExpressions;
  }

  @Override
  public void removeSortExpression(ISortExpression expression) {
    // Removes only the first element equal to expression; for SortExpressionImpl, which does not
    // override equals, that means the same object.
    this.sortExpressions.remove(expression);
  }

  @Override
  public void clearSortExpressions() {
    sortExpressions.clear();
  }

  @Override
  public int getAssociationDepth() {
    return associationDepth;
  }

  @Override
  public void setAssociationDepth(int associationDepth) {
    this.associationDepth = associationDepth;
  }

  @Override
  public void addMetaAssociationSchema(IMetaAssociationSchema association) {
    metaAssociationSchemas.add(association);
  }

  @Override
  public List<? extends IMetaAssociationSchema> getMetaAssociationSchemas() {
    return metaAssociationSchemas;
  }

  @Override
  public void addMetaPrimitiveName(String metaPrimitiveName) {
    // A name already present leaves the set unchanged, and the set does not keep the order in
    // which names were added.
    metaPrimitiveNames.add(metaPrimitiveName);
  }

  @Override
  public void addMetaPrimitiveNames(String... metaPrimitiveNames) {
    for (String metaPrimitiveName : metaPrimitiveNames) {
      this.metaPrimitiveNames.add(metaPrimitiveName);
    }
  }

  @Override
  public void addAllMetaPrimitiveNames(List<String> metaPrimitiveNames) {
    if (this.metaPrimitiveNames == null) {
      this.metaPrimitiveNames = new HashSet<>();
    }
    for (int idx = 0; idx != metaPrimitiveNames.size(); idx++) {
      this.metaPrimitiveNames.add(metaPrimitiveNames.get(idx));
    }
  }

  @Override
  public void clearMetaPrimitiveNames() {
    metaPrimitiveNames.clear();
  }

  @Override
  public Collection<String> getMetaPrimitiveNames() {
    return metaPrimitiveNames;
  }

  @Override
  public String getMetaObjectName() {
    return metaObjectName;
  }

  @Override
  public void setMetaObjectName(String metaObjectName) {
    this.metaObjectName = metaObjectName;
  }

  @Override
  public boolean useOnlyDeclaredMembers() {
    return useOnlyDeclaredMembers;
  }

  public void setUseOnlyDeclaredMembers(boolean useOnlyDeclaredMembers) {
    this.useOnlyDeclaredMembers = useOnlyDeclaredMembers;
  }

  public void addMetaObject(IMetaObject metaObject) {
    if (metaObjects == null) {
      metaObjects = new ArrayList<>();
    }
    metaObjects.add(metaObject);
  }

  @Override
  public List<IMetaObject> getMetaObjects() {
    return metaObjects;
  }

  @Override
  public void copyFrom(IRetrievalSchema retrievalSchema) {
    offset = retrievalSchema.getOffset();
    amount = retrievalSchema.getAmount();
    fetchSize = retrievalSchema.getFetchSize();
    // Only the list is new; the sort expression objects are shared with the source, so
    // setDirection on one also changes the other.
    sortExpressions = new ArrayList<>(retrievalSchema.getSortExpressions());
    associationDepth = retrievalSchema.getAssociationDepth();
    useOnlyDeclaredMembers = retrievalSchema.useOnlyDeclaredMembers();
    // metaObjects is copied as a new list, or set to null when the source has none.
    if (retrievalSchema.getMetaObjects() != null) {
      metaObjects = new ArrayList<>(retrievalSchema.getMetaObjects());
    } else {
      metaObjects = null;
    }
    metaObjectName = retrievalSchema.getMetaObjectName();

    // Each association schema is rebuilt: a non-null child retrieval schema is copied into a new
    // RetrievalSchemaImpl, whose own copyFrom recurses into its associations, and a null child
    // stays null.
    metaAssociationSchemas = new ArrayList<>(retrievalSchema.getMetaAssociationSchemas().size());
    for (IMetaAssociationSchema association : retrievalSchema.getMetaAssociationSchemas()) {
      IRetrievalSchema childRetrievalSchema = null;
      if (association.getRetrievalSchema() != null) {
        childRetrievalSchema = new RetrievalSchemaImpl();
        childRetrievalSchema.copyFrom(association.getRetrievalSchema());
      }
      IMetaAssociationSchema clone = ConnectionBus.createAssociationSchema(association.getMetaAssociationName(),
          childRetrievalSchema);
      metaAssociationSchemas.add(clone);
    }

    // Source names go into a new HashSet, so duplicates in the source collection collapse into one
    // entry.
    metaPrimitiveNames = new HashSet<>(retrievalSchema.getMetaPrimitiveNames());
    aggregateRowDefinitions = new ArrayList<>(retrievalSchema.getAggregateRowDefinitions());
    distinct = retrievalSchema.isDistinct();

  }

  @Override
  public int getFetchSize() {
    return fetchSize;
  }

  @Override
  public void setFetchSize(int fetchSize) {
    this.fetchSize = fetchSize;
  }

  @Override
  public boolean isDistinct() {
    return distinct;
  }

  @Override
  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  @Override
  public void addAggregateRowDefinition(LinkedHashMap<String, AggregateFunction> aggregateRowDefinitions) {
    // The map is kept by reference, so later changes to it also show up in this schema.
    this.aggregateRowDefinitions.add(aggregateRowDefinitions);
  }

  @Override
  public List<LinkedHashMap<String, AggregateFunction>> getAggregateRowDefinitions() {
    return this.aggregateRowDefinitions;
  }

  @Override
  public ISortExpression addSortExpression(String memberName, ISortExpression.SortDirection direction) {
    // Same as appendSortExpression, returned as the interface type.
    return appendSortExpression(memberName, direction);
  }

}
