/*
 * Builds the tree of follow-up queries that load a retrieved object's associations along with a
 * main select query. createRetrievalQuery wraps the query and, when given a meta object, attaches
 * one dependent query per association to load. Associations named in the request's retrieval
 * schema come first, then, unless depth is below zero, the remaining ones chosen by the
 * declared-members options. Each association gets an id query from RetrievalQueryBuilder and,
 * where a nested schema or remaining depth allows, a select on the target object filtered by the
 * association. That select is paged and sorted by the nested schema, or else sorted like the
 * parent query with depth reduced by one.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AssociationQueryBuilder {
    private final QueryContext context;
    private final ICore core;
    /**
     * Splits dotted secure selector names such as "a1.Name" so the last segment can be taken as
     * the field name.
     */
    private static final Pattern dotPattern = Pattern.compile("\\.");

    public AssociationQueryBuilder(QueryContext context) {
        this.context = context;
        this.core = context.getCore();
    }

    /**
     * A null meta object yields a wrapper that holds only the query, with no dependents.
     */
    public DependentQuery createRetrievalQuery(SelectQuery query, IMetaObject metaObject) {
        DependentQuery dependentQuery = new DependentQuery();
        dependentQuery.setQuery(query);
        if (metaObject != null) {
            for (DependentQuery d1 : getAssociationQueries(metaObject)) {
                dependentQuery.addDependents(d1);
            }
        }
        return dependentQuery;
    }

    private List<DependentQuery> getAssociationQueries(IMetaObject metaObject) {
        IRetrievalSchema retrievalSchema = this.context.getRetrievalSchema();
        // Without a retrieval schema the depth is 0, so default associations still get their id
        // queries but no target queries.
        return collectAssociationQueries(metaObject, retrievalSchema, retrievalSchema != null ? retrievalSchema.getAssociationDepth() : 0);
    }

    private List<DependentQuery> collectAssociationQueries(IMetaObject metaObject, IRetrievalSchema retrievalSchema, int depth) {
        List<DependentQuery> queries = Lists.newArrayList();

        // Names of associations already handled from the explicit schema, so the default pass
        // below does not add them a second time.
        final Set<String> alreadyDone = Sets.newHashSet();    
        final NameGenerator nameGenerator = this.context.getNames();


        if (retrievalSchema != null) {
            // Every association listed in the schema must exist on the meta object; an unknown
            // name aborts the whole retrieval with an exception instead of being skipped.
            for (IMetaAssociationSchema assocSchema : retrievalSchema.getMetaAssociationSchemas()) {
                IMetaAssociation assoc = MetaLookup.getMetaAssociation(metaObject, assocSchema.getMetaAssociationName());
                if (assoc == null) {
                    throw new ConnectionBusRuntimeException("The metaobject '" + metaObject.getName() + "' doesn't have the association '" + assocSchema.getMetaAssociationName() + "' " + "which is specified in the retrieval schema of this request.");
                }
                addAssociationQuery(nameGenerator, queries, assoc, metaObject, assocSchema.getRetrievalSchema(), depth);
                alreadyDone.add(assoc.getName());

            }
        }
        // A depth of -1 or less turns off the default associations, leaving only those named in
        // the schema.
        if (depth > -1) {
            for (IMetaAssociation assoc : getAssociationsToLoad(metaObject, retrievalSchema)) {
                if (!alreadyDone.contains(assoc.getName()))
                    addAssociationQuery(nameGenerator, queries, assoc, metaObject, null, depth);
            }
        }
        return queries;
    }

    /**
     * Picks the default associations. With only-declared off, it takes all associations including
     * inherited ones. With it on and no meta object list, it takes those declared on the object
     * itself. With a list, it takes the object's own and then those of each super object in turn,
     * stopping at the first super object missing from the list.
     */
    private Collection<IMetaAssociation> getAssociationsToLoad(IMetaObject metaObject, IRetrievalSchema retrievalSchema) {

        List<IMetaObject> onlyMetaObjects = null;
        boolean onlyDeclaredAssociations = false;
        if (retrievalSchema != null) {
            onlyMetaObjects = retrievalSchema.getMetaObjects();
            onlyDeclaredAssociations = retrievalSchema.useOnlyDeclaredMembers();       
        }
        // The meta object list only counts when only-declared members are requested; otherwise it
        // is dropped so that all associations load.
        if (!onlyDeclaredAssociations) {
            onlyMetaObjects = null;
        }
        boolean inherit = onlyDeclaredAssociations && onlyMetaObjects == null;

        Collection<IMetaAssociation> associations = Lists.newArrayList();

        if (inherit) {
            associations = metaObject.getDeclaredMetaAssociationsParent();
        } else {
            if (onlyMetaObjects != null) {
                associations.addAll(metaObject.getDeclaredMetaAssociationsParent());
                for (IMetaObject superObject : metaObject.getSuperObjects()) {
                    if (onlyMetaObjects.contains(superObject)) {
                        associations.addAll(superObject.getDeclaredMetaAssociationsParent());
                    } else {
                        // return  (stop adding associations when some object is not found.)
                        return associations;
                    }
                }
            } else {
                associations = metaObject.getMetaAssociationsParent();
            }
        }

        return associations;

    }

    /**
     * Adds up to two queries per association: the id query from RetrievalQueryBuilder and the
     * query that loads the target objects.
     */
    private void addAssociationQuery(NameGenerator aNameMapper, List<DependentQuery> queries, IMetaAssociation association, IMetaObject metaObject, IRetrievalSchema retrievalSchema, int depth) {
        String fullname = association.getName();
        DependentQuery aQuery = null;

        AssociationIdColumn associationRef = new AssociationIdColumn(core, aNameMapper, association, metaObject);
        IMetaObject targetMetaObject = resolveTargetObject(retrievalSchema, associationRef);

        // System.owner and System.changedBy get no id query; they go straight to the target query,
        // which then filters on the target's ID.
        boolean isSystemAssoc = fullname.equals("System.owner") || fullname.equals("System.changedBy");

        if (!isSystemAssoc) {
            aQuery = new RetrievalQueryBuilder(this.context).createDependentQuery(associationRef, targetMetaObject, retrievalSchema);
            if (aQuery != null)
                queries.add(aQuery);
        }

        // For a normal association whose id query came back null, nothing more is loaded.
        if ((aQuery == null) && !isSystemAssoc)
            return;
        // The target query is built only when a nested schema was given or depth remains. For
        // example, with depth 2 the target query gets a schema of depth 1, whose own target
        // queries get depth 0 and stop after their id queries.
        if ((retrievalSchema != null) || (depth > 0)) {
            DependentQuery dependentQuery = createAssociationQuery(targetMetaObject, association, isSystemAssoc, retrievalSchema, depth);
            if (dependentQuery != null) {
                queries.add(dependentQuery);
            }
        }
    }

    /**
     * A nested schema that names a meta object overrides the association's own target, so a
     * specific object type can be loaded; otherwise the association's target is used.
     */
    private IMetaObject resolveTargetObject(IRetrievalSchema retrievalSchema,
            AssociationIdColumn association) {
        IMetaObject targetMetaObject;
        if (retrievalSchema == null) {
            targetMetaObject = association.getTargetMetaObject();
        } else {
            String schemaObjectName = retrievalSchema.getMetaObjectName();
            if (schemaObjectName == null) {
                targetMetaObject = association.getTargetMetaObject();
            } else {
                targetMetaObject = MetaLookup.getMetaObject(this.core, schemaObjectName);
            }
        }
        return targetMetaObject;
    }

  

    private DependentQuery createAssociationQuery(IMetaObject aMetaObject, IMetaAssociation association, boolean isSystemAssoc, IRetrievalSchema schema, int depth) {
        SelectQuery selectQuery = new SelectQuery();
        selectQuery.setDistinct(true);
        selectQuery.setSelectColumns(new SelectColumns(new SelectorLocation("*")));
        selectQuery.setFrom(new FromClause(new FromLocation(aMetaObject.getName())));

        WhereClause where = new WhereClause();
        String fromEntityPrefix;
        // The filter path depends on direction. System associations filter on the target's ID. A
        // normal association uses its plain name when its parent is not a subclass of its child or
        // ownership is BOTH, and otherwise the name gets an "@" prefix.
        if (isSystemAssoc)
            fromEntityPrefix = "ID";
        else if (!this.core.isSubClassOf(association.getParent(), association.getChild()) || (association.getOwner() == IMetaAssociation.AssociationOwner.BOTH))
            fromEntityPrefix = association.getName();
		else
			fromEntityPrefix = "@"+association.getName();


        // The selector reads "Target/Assoc", "Target/@Assoc" or "Target/ID" and becomes the
        // query's dependent where term.
        SelectorLocation fieldSelector1 = new SelectorLocation(aMetaObject.getName() + "/" + fromEntityPrefix);
        fieldSelector1.setAccessToAll();
        where.addItem(selectQuery.createDependentWhereTerm(fieldSelector1));
        selectQuery.setWhere(where);
        IRetrievalSchema retrievalSchema;
        if (schema != null) {
            retrievalSchema = schema;
            applyRetrievalSchema(selectQuery, schema);
        } else {
            // With no nested schema, a fresh schema carries the reduced depth, and the sort is
            // borrowed from the parent query.
            RetrievalSchemaImpl options = new RetrievalSchemaImpl();
            options.setAssociationDepth(depth - 1);
            retrievalSchema = options;
            applyDefaultSort(selectQuery, aMetaObject);
        }
        QueryOptions queryOptions = new QueryOptions(this.context, selectQuery);
        queryOptions.setRetrievalSchema(retrievalSchema);
        // The security setting comes from the context's setup, replacing the request's value set
        // by the constructor, and cascade is always on for these queries.
        queryOptions.setSecurityDisabled(this.context.getSetup().securityDisabled);
        queryOptions.setCascade(true);
        DependentQuery dependentQuery = QueryMapper.translate(queryOptions);
        // Only system association queries are named after the association; the others keep
        // whatever name QueryMapper.translate gives them.
        if (isSystemAssoc) {
            dependentQuery.setName(association.getName());
        }
        return dependentQuery;
    }

    /**
     * Copies paging and sort from a nested schema, with getAmount becoming the limit.
     * getSortExpressions must not return null, and any direction other than ASC becomes
     * DESCENDING.
     */
    private void applyRetrievalSchema(SelectQuery query, IRetrievalSchema retrievalSchema) {
        query.setOffset(retrievalSchema.getOffset());
        query.setLimit(retrievalSchema.getAmount());
        List<ISortExpression> sortExpressions = retrievalSchema.getSortExpressions();
        if (sortExpressions.size() > 0) {
            OrderByTerms orderByTerms = new OrderByTerms();
            query.setOrderByTerms(orderByTerms);
            for (ISortExpression expression : sortExpressions) {
                SelectorLocation field = new SelectorLocation(expression.getMemberName());
                OrderByTerm term = new OrderByTerm(field);
                term.setDirection(expression.getDirection() == ISortExpression.SortDirection.ASC ? OrderByTerm.OrderByType.ASCENDING : OrderByTerm.OrderByType.DESCENDING);
                orderByTerms.addTerm(term);
            }
        }
    }

    /**
     * Reuses the parent query's order by, keeping only terms whose field is a primitive of the
     * target object; if none match, the association query is left without ordering.
     */
    private void applyDefaultSort(SelectQuery query, IMetaObject metaObject) {
        OrderByTerms orderByTerms = this.context.getQuery().getOrderByTerms();    
        if (orderByTerms != null && orderByTerms.size() > 0) {    
            OrderByTerms resultingOrder = null;
            for (OrderByTerm orderByTerm : orderByTerms) {
                SelectColumn field = orderByTerm.getField();
                String fieldName=null;
                // Secure selectors are checked first and split on dots, so "a1.Name" gives "Name".
                if (field instanceof SecureSelectorLocation) {
                    SecureSelectorLocation ssl = (SecureSelectorLocation) field;
                    String[] elements = dotPattern.split(ssl.getFullName());
                    fieldName = elements[elements.length - 1];
                } else if (field instanceof SelectorLocation) {
                    SelectorLocation sl = (SelectorLocation) field;
                    // Plain selectors give their name when they have one element and the second
                    // element when they have two; longer paths are skipped.
                    if (sl.size() == 1) {
                        fieldName = sl.getName();
                    } else if (sl.size() == 2) {
                        fieldName = sl.get(1);
                    }
                }    
                if (fieldName != null) {
                    // Terms on fields the target lacks are dropped, and each kept term keeps its
                    // direction.
                    if (metaObject.getMetaPrimitive(fieldName) != null) {
                       if (resultingOrder == null) {
                            resultingOrder = new OrderByTerms();
                        }    
                            OrderByTerm newTerm = new OrderByTerm(new SelectorLocation(fieldName));
                            newTerm.setDirection(orderByTerm.getDirection());    
                        resultingOrder.addTerm(newTerm);    
                    }
                }    
            }    
            if (resultingOrder != null) {
                query.setOrderByTerms(resultingOrder);
            }    
        }    
    }
}
