/*
 * Rewrites a parsed where clause into a mapped form. It resolves selector paths into joined
 * columns, replaces parameter placeholders with predefined values, and expands range and
 * collection parameters into AND/OR sub-clauses. It converts literals to the type of the attribute
 * they are compared with, turns identifiers into numeric ids, and translates subqueries.
 * filterItem and filterClause walk the clause tree, and filterTerm splits each term into two
 * linked TermSides: location sides are resolved first so that value sides can consult them, and a
 * ResultHolder on a side either drops the term or supplies a replacement clause. Separately,
 * applyConstraints collects an access filter per term and attaches the filters to the clause,
 * grouping items whose filters have equal id sets.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr.WhenClause;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction.FunctionType;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator.JoinOperatorType;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SlashLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDate;
import com.dravivo.connectionbus.retrieve.query.oql.ValueFloat;
import com.dravivo.connectionbus.retrieve.query.oql.ValueIdentifier;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause.WhereClauseOperatorType;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm.WhereTermOperatorType;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.core.util.DataType;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The fields joinElement and enabledOverride change as mapping proceeds. What getJoinElement and
 * isSecurityDisabled return therefore depends on the calls made on this instance before them.
 */
public class ConnectionBusMapping {

  /** The Dravivo logger */
  private final ILogNode logger;

  /** The Dravivo core */
  private final ICore core;

  /** The Dravivo context */
  private final IContext context;

  /** The CB mapper */
  private final QueryContext bus;

  /** The latest mapped 'join' element. */
  private JoinClauseElement joinElement;

  /** Override variable for setting security. */
  private Boolean enabledOverride;

  /**
   * Construct a mapping object.
   */
  public ConnectionBusMapping(QueryContext queryContext) {
    this.bus = queryContext;
    this.context = queryContext.getContext();
    this.core = queryContext.getCore();
    // This logger is only written to when resolveColumn converts a string literal compared with a
    // numeric attribute.
    this.logger = core.getLogger("ConnectionBus_Mapping");
  }

  /**
   * Callers must pass either a WhereClause or a WhereTerm, because any other item is cast to
   * WhereTerm. The result is null when mapping drops the whole item, for example when a parameter
   * is missing and excludeWhenMissing is true.
   */
  public WhereClauseItem filterItem(WhereClauseItem item, boolean excludeWhenMissing) {
    if (item instanceof WhereClause) {
      return filterClause((WhereClause) item, excludeWhenMissing);
    } else {
      return filterTerm((WhereTerm) item, excludeWhenMissing);
    }
  }

  /**
   * Maps a given clause to a new clause.
   */
  public WhereClause filterClause(WhereClause where, boolean excludeWhenMissing) {
    // The copy keeps the source clause's operator and deny flag. Only items whose mapping returns
    // non-null are added, so the source clause's item list is never changed here.
    WhereClause newClause = new WhereClause(where.getWhereClauseOperatorType());
    newClause.setDeny(where.mustDeny());
    for (WhereClauseItem item : where.getItems()) {
      if (item instanceof WhereClause) {
        WhereClause clause = filterClause((WhereClause) item, excludeWhenMissing);
        if (clause != null) {
          // A nested clause reduced to one item is flattened into this clause. Its deny flag is
          // folded into that item with XOR: a denied clause around a denied term gives true ^ true
          // = false, so the term is added without deny.
          if (clause.getItems().size() == 1) {
            WhereClauseItem clauseItem = clause.getItems().get(0);
            clauseItem.setDeny(clauseItem.mustDeny() ^ clause.mustDeny());
            newClause.addItem(clauseItem);
          } else {
            newClause.addItem(clause);
          }
        }
      } else if (item instanceof WhereTerm) {
        // filterTerm returns null when either side was marked invalid, so a dropped term simply
        // leaves a gap in the new clause.
        WhereClauseItem result = filterTerm((WhereTerm) item, excludeWhenMissing);
        if (result != null) newClause.addItem(result);
      }
    }
    // An empty result becomes null rather than an empty clause, so the parent skips it; if every
    // item of the top clause is dropped, the caller receives null.
    return (newClause.getItems().size() != 0) ? newClause : null;
  }

  /** Used for still caring about deeper conditions */
  class ResultHolder {
    boolean valid;

    private WhereClauseItem item;

    /**
     * A holder built with false marks the term for removal. This happens for a missing parameter
     * under excludeWhenMissing, or for a range or collection that yields no bound.
     */
    public ResultHolder(boolean valid) {
      this.valid = valid;
    }

    /**
     * Carries a replacement built from a parameter, such as a range AND or a collection OR; such a
     * holder is always valid, and filterTerm returns its item instead of the term.
     */
    public ResultHolder(WhereClauseItem whereClause) {
      this.item = whereClause;
      this.valid = true;
    }

    /** @return the item */
    public final WhereClauseItem getItem() {
      return item;
    }
  }

  /**
   * Maps a 'term'.<br>
   * This is a term in the original query.
   */
  private WhereClauseItem filterTerm(WhereTerm whereTerm, boolean excludeWhenMissing) {
    // Both sides wrap the same WhereTerm and point at each other. Resolving one side therefore
    // writes into the term the other side sees and sets flags the other side reads.
    TermSides sides = new TermSides(whereTerm);
    TermSide leftSide = sides.getLeft();
    TermSide rightSide = sides.getRight();
    boolean valid = true;
    TermSide valueSide = null;
    // Locations are resolved before values. How a value is converted (as ids, dates or numbers)
    // depends on the opposite side's resolved flag and location, so the order of these calls
    // matters.
    boolean leftLocated = resolveLocation(leftSide);
    if (leftLocated) {
      valueSide = leftSide;
      // With the left side a location, only the right side is left as a value to resolve.
      resolveColumn(rightSide, excludeWhenMissing);
    } else {
      // resolveLocation on the right runs before resolveColumn on the left. The left value can
      // thus see whether the right side is a marked location.
      boolean rightLocated = resolveLocation(rightSide);
      resolveColumn(leftSide, excludeWhenMissing);
      if (rightLocated) {
        valueSide = rightSide;
      } else {
        // Neither side is a SelectorLocation, so both go through resolveColumn, left first, and
        // neither needs a column definition.
        resolveColumn(rightSide, excludeWhenMissing);
      }
    }
    // Only the right side's holder can supply a replacement item. The left side's holder, if any,
    // is only checked for validity below.
    ResultHolder rResult = rightSide.result;
    if (rResult != null) valid &= rResult.valid;
    // a located side still needs its column definition
    if (valueSide != null) {
      applyColumnDefinition(valueSide);
    }
    WhereClauseItem term = null;
    // For example, a missing parameter with excludeWhenMissing gives ResultHolder(false); the
    // condition fails and the method returns null, dropping the term.
    if (valid && (leftSide.result == null || leftSide.result.valid)) {
      if (rResult != null && rResult.getItem() != null) {
        // propagate clauseElementFields
        term = rResult.getItem();
        // The replacement was built from clones taken while this side was being resolved, before
        // applyColumnDefinition mapped the located side. Copying the original's non-Value sides
        // back gives each clone the mapped column.
        propagateTermElements(term, whereTerm);
      } else {
        // no clauses needed.
        term = whereTerm;
      }
    }
    return term;
  }

  /**
   * Walks the replacement tree and writes the original term's non-Value sides into every WhereTerm
   * it reaches. Value sides are left alone so that each clone keeps the parameter value bound to
   * it.
   */
  private void propagateTermElements(WhereClauseItem item, WhereTerm whereTerm) {
    if (item instanceof WhereTerm) {
      WhereTerm term = (WhereTerm) item;
      if (!(whereTerm.getLeftElementField() instanceof Value))
        term.setLeftElementField(whereTerm.getLeftElementField());
      if (!(whereTerm.getRightElementField() instanceof Value))
        term.setRightElementField(whereTerm.getRightElementField());
    } else if (item instanceof WhereClause) {
      for (WhereClauseItem where : ((WhereClause) item).getItems()) {
        propagateTermElements(where, whereTerm);
      }
    }
  }

  /**
   * Resolve a location if the column of the side is a {@link SelectorLocation}.
   *
   * @return <code>true</code> if, and only if the term is a {@link SelectorLocation}.
   */
  private boolean resolveLocation(TermSide side) {
    SelectColumn selectColumn = side.getColumn();
    if (selectColumn instanceof SelectorLocation) {
      // An EXIST term turns the path into an exists subquery using slash-separated paths. Any
      // other operator resolves the path, through column-path splitting, into a column reached by
      // inner joins.
      if (WhereTermOperatorType.EXIST == side.getTerm().getWhereTermOperatorType()) {
        SelectorLocation selLocation = ((SelectorLocation) selectColumn);
        selLocation.setLocationSplitter(new SlashLocationSplitter());
        // The side is located but not resolved, and its location stays null. applyColumnDefinition
        // then does nothing for it, and the opposite value is not treated as an identifier.
        side.setColumn(ExistsQueryBuilder.buildExistsQuery(bus, selLocation));
        side.located = true;
      } else {
        SelectorLocation selLocation = ((SelectorLocation) selectColumn);
        selLocation.setLocationSplitter(new ColumnPathLocationSplitter(bus.getCore()));
        side.location =
            JoinPathResolver.resolvePath(bus, selLocation, JoinOperatorType.INNER);
        // An unresolvable path is flagged resolved but not located. applyColumnDefinition then
        // tries the resolution once more and throws if it is still null.
        if (null == side.location) {
          side.resolved = true;
          side.located = false;
        } else {
          // resolved follows the location's mark. When it is true, resolveColumn sends the
          // opposite value to resolveValue, which treats it as object identifiers.
          side.resolved = side.location.isMarked();
          side.located = true;
        }
      }
      // Returns true for every SelectorLocation, including one whose path did not resolve.
      // filterTerm then takes this side as the one needing a column definition.
      return true;
    }
    return false;
  }

  /**
   * Apply a previously resolved column definition.
   */
  private void applyColumnDefinition(TermSide side) {
    SelectColumn selectColumn = side.getColumn();
    // A side whose first lookup returned null is resolved again. A second null means the column
    // cannot be built, and the mapping fails with an exception.
    if (!side.located) {
      side.location =
          JoinPathResolver.resolvePath(bus, (SelectorLocation) selectColumn, JoinOperatorType.INNER);
      if (null == side.location) {
        throw new ConnectionBusRuntimeException(
            "Error on creating column definition for location '" + selectColumn + "'.");
      }
    }
    if (side.location != null) {
      // A join is added only when the location has an alias. It goes to the location's own query
      // context when one is set, otherwise to this mapper's QueryContext.
      if (side.location.getAlias() != null) {
        if (side.location.getContext() != null) {
          side.location.getContext().getJoins().addJoin(side.location.getAlias(),
              side.location.getJoinElement());
        } else {
          bus.getJoins().addJoin(side.location.getAlias(), side.location.getJoinElement());
        }
      }
      // Records the join element for getJoinElement, then writes the resolved column into the term
      // in place of the selector.
      setJoinElement(side.location.getJoinElement());
      side.setColumn(side.location.getColumn());
    }
  }

  /**
   * Resolve where term.
   */
  private void resolveColumn(TermSide side, boolean excludeWhenMissing) {
    // A side with no column leaves the term untouched and sets no result.
    SelectColumn selectColumn = side.getColumn();
    if (null == selectColumn) {
      return;
    }
    // A non-null valueColumn replaces the side's column at the end. mapped records that a branch
    // below handled the side, so the generic resolveSelectColumn is skipped.
    SelectColumn valueColumn = null;
    boolean mapped = false;

    // This matches the EXIST handling in resolveLocation. It is reached for a path on the value
    // side of an EXIST term.
    if (selectColumn instanceof SelectorLocation
        && WhereTermOperatorType.EXIST == side.getTerm().getWhereTermOperatorType()) {
      SelectorLocation selLocation = ((SelectorLocation) selectColumn);
      selLocation.setLocationSplitter(new SlashLocationSplitter());
      valueColumn = ExistsQueryBuilder.buildExistsQuery(bus, selLocation);
      mapped = true;

    } else if (selectColumn instanceof ExtendedFunction) {
      final ExtendedFunction function = ((ExtendedFunction) selectColumn);
      // RANGEBEGIN and RANGEEND wrap a parameter, and their first argument must be a ValueUnknown.
      // Only the begin or only the end of the predefined range is used.
      if (FunctionType.RANGEBEGIN.equals(function.getFunctionType())
          || FunctionType.RANGEEND.equals(function.getFunctionType())) {
        ValueUnknown vP = (ValueUnknown) function.getSelectColumnsIterator().next();
        valueColumn = vP;
        ParameterValue value = bus.getQuery().getPreDefinedParameterValue(vP.getParameterName());
        // Missing value: with excludeWhenMissing the term is marked invalid; otherwise the
        // function is replaced by a literal null.
        if (value == null) {
          if(excludeWhenMissing) {
            side.result = new ResultHolder(false);
          } else {
            valueColumn = ValueNull.getInstance();
          }
        } else {
          // Only RANGE and COLLECTION parameters are expanded. For any other type, valueColumn
          // stays the bare parameter, which replaces the function in the term.
          switch (value.getType()) {
            case RANGE:
              Object start = null;
              Object end = null;
              // Only one bound is kept, so buildRangeItem yields a single term. This side still
              // holds the function, so buildBoundTerm keeps the query's own operator and only
              // unwraps the parameter. With range [10, 20] and RANGEEND, the parameter is bound to
              // 20.
              if (FunctionType.RANGEBEGIN.equals(function.getFunctionType())) {
                start = value.getRangeStart();
              } else {
                end = value.getRangeEnd();
              }
              WhereClauseItem rangeClause = buildRangeItem(side, start, end);
              if (rangeClause != null) {
                side.result = new ResultHolder(rangeClause);
              } else {
                // No term means the chosen bound was null or an open extreme such as
                // Long.MIN_VALUE or Long.MAX_VALUE, and the whole term is dropped.
                side.result = new ResultHolder(false);
              }
              break;
            case COLLECTION:
              // Each collection entry must be an Object[] of length two. From each pair, its begin
              // or end becomes one OR alternative; any other entry shape raises an exception.
              WhereClause collectionClause = new WhereClause(WhereClauseOperatorType.OR);
              for (Object o : value.getCollectionValue()) {
                if (o instanceof Object[]) {
                  start = null;
                  end = null;
                  Object[] range = (Object[]) o;
                  if (range.length == 2) {
                    if (FunctionType.RANGEBEGIN.equals(function.getFunctionType())) {
                      start = range[0];
                    } else {
                      end = range[1];
                    }
                    WhereClauseItem tc = buildRangeItem(side, start, end);
                    if (tc == null) {
                      // This leaves the for loop at the first pair with no usable bound.
                      // Alternatives already added are kept.
                      break;
                    }
                    collectionClause.addItem(tc);
                  } else {
                    throw new ConnectionBusRuntimeException("Collection parameter '"
                        + vP.getParameterName() + "' doesn't contain correct collection range parameter.");
                  }
                } else {
                  throw new ConnectionBusRuntimeException("Collection parameter '"
                      + vP.getParameterName() + "' doesn't contain correct collection range parameter.");
                }
              }
              // An empty OR means no pair produced a bound, so the term is dropped.
              if (collectionClause.getItems().size() > 0) {
                side.result = new ResultHolder(collectionClause);
              } else {
                side.result = new ResultHolder(false);
              }
              break;
          }
        }
        // Only RANGEBEGIN and RANGEEND set mapped. Other functions fall through to
        // resolveSelectColumn, which resolves their arguments.
        mapped = true;
      }
    } else if (selectColumn instanceof Value) {
      // The opposite side is a marked location, so the value is read as one or more object
      // identifiers and converted to numeric ids.
      if (side.getOpposite().resolved) {
        valueColumn = resolveValue(side, (Value) selectColumn, excludeWhenMissing);
        mapped = true;
      } else if (selectColumn instanceof ValueUnknown) {
        valueColumn = selectColumn;
        ValueUnknown vP = (ValueUnknown) selectColumn;
        // An unnamed parameter is kept as is.
        if (vP.getParameterName() != null) {
          ParameterValue value =
              bus.getQuery().getPreDefinedParameterValue(vP.getParameterName());
          if (value == null) {
            if (excludeWhenMissing) {
              side.result = new ResultHolder(false);
            } else {
              valueColumn = ValueNull.getInstance();
            }
          } else {
            Object o;
            switch (value.getType()) {
              // A range becomes half-open bounds. Range [5, 9] gives AND(x >= 5, x < 9), while [5,
              // Long.MAX_VALUE] gives just x >= 5.
              case RANGE:
                final WhereClauseItem insertColumn =
                    buildRangeItem(side, value.getRangeStart(), value.getRangeEnd());
                if (insertColumn != null) {
                  side.result = new ResultHolder(insertColumn);
                } else {
                  side.result = new ResultHolder(false);
                }
                break;
              case COLLECTION:
                boolean hasRange = false;
                List<Object> values = value.getCollectionValue();
                if (values.size() > 0)
                  // A list of Object[] pairs holds ranges.
                  if (values.get(0) instanceof Object[]) hasRange = true;

                if (!hasRange) {
                  // Check for 'null' presence in the collection.
                  // Retain the order of the elements.
                  boolean hasNull = false;
                  // The new sequence keeps the collection's order and leaves out null entries.
                  final ValueSequence<Value> newSequence = new ValueSequence<Value>(values.size());
                  for (Object oValue : values) {
                    if (oValue == null) {
                      hasNull = true;
                    } else {
                      // Dates become SQL timestamps. A Long becomes a timestamp only when the
                      // opposite location is a date-time attribute, so 0L against a date-time
                      // column means the epoch instant.
                      if (oValue instanceof Date) {
                        o = new java.sql.Timestamp(((Date) oValue).getTime());
                      } else {
                        if (side.getOpposite().location != null
                            && side.getOpposite().location.isDateTime() && oValue instanceof Long) {
                          o = new java.sql.Timestamp((Long) oValue);
                        } else o = oValue;
                      }
                      newSequence.addValue(ValueUnknown.getInstanceWithValue(o));
                    }
                  }
                  // Two or more values switch the operator to IN. A single value keeps the term's
                  // own operator.
                  if (newSequence.size() > 1) side.getTerm().setWhereTermOperatorType(WhereTermOperatorType.IN);
                  // A null cannot be matched by IN, so the term becomes an OR with an IS NULL
                  // clone: [1, null, 3] gives x IN (1, 3) OR x IS NULL. The clone is taken after
                  // the switch to IN and then set to IS.
                  if (hasNull) {
                    final WhereTerm term = side.getTerm();
                    final WhereClause orClause = new WhereClause(WhereClauseOperatorType.OR);
                    final WhereTerm newTerm = term.clone();
                    if (side.isRightSide()) {
                      term.setRightElementField(newSequence);
                      newTerm.setRightElementField(ValueNull.getInstance());
                    } else {
                      term.setLeftElementField(newSequence);
                      newTerm.setLeftElementField(ValueNull.getInstance());
                    }
                    newTerm.setWhereTermOperatorType(WhereTermOperatorType.IS);
                    orClause.addItem(term).addItem(newTerm);
                    side.result = new ResultHolder(orClause);
                    // The original term already carries the sequence and sits inside the OR
                    // result, so the side's column is not replaced again.
                    valueColumn = null;
                  } else {
                    valueColumn = newSequence;
                  }
                } else {
                  // Range combination in collection.
                  WhereClause collectionClause = new WhereClause(WhereClauseOperatorType.OR);
                  for (Object obj : values) {
                    if (obj instanceof Object[]) {
                      Object[] range = (Object[]) obj;
                      if (range.length == 2) {
                        WhereClauseItem tc = buildRangeItem(side, range[0], range[1]);
                        if (tc == null) {
                          // Leaves the loop at the first pair that yields no bound. OR
                          // alternatives already added, including IS NULL ones, are kept.
                          break;
                        }
                        collectionClause.addItem(tc);
                      } else {
                        throw new ConnectionBusRuntimeException("Collection parameter '"
                            + vP.getParameterName()
                            + "' doesn't contain correct collection range parameter.");
                      }
                    } else if (obj == null) {
                      // A null entry adds an alternative that compares the opposite column with IS
                      // NULL.
                      collectionClause.addItem(new WhereTerm(WhereTermOperatorType.IS, side
                          .getOpposite().getColumn(), ValueNull.getInstance()));
                    } else {
                      throw new ConnectionBusRuntimeException("Collection parameter '"
                          + vP.getParameterName() + "' doesn't contain correct collection range parameter.");
                    }
                  }
                  // Only an empty OR, when nothing could be built, drops the term.
                  if (collectionClause.getItems().size() > 0) {
                    side.result = new ResultHolder(collectionClause);
                  } else {
                    side.result = new ResultHolder(false);
                  }
                }
                break;
              case COMMON:
        			// A single value is bound onto the parameter in place. Dates, and Longs
        			// against date-time locations, become timestamps as above; a null value
        			// replaces the parameter with a literal null.
        			o = value.getValue();
        			if (o == null) {
        				valueColumn = ValueNull.getInstance();
        			} else {
        			  if (o instanceof java.util.Date) {
        			    o = new java.sql.Timestamp(((java.util.Date) o).getTime());
        			  } else if (side.getOpposite().location != null
        	              && side.getOpposite().location.isDateTime() && o instanceof Long) {
        			    o = new java.sql.Timestamp((Long) o);
        			  }
        			  vP.setParameterValue(o);
        			}
        			// A single value cannot feed IN, so the operator is narrowed to EQUAL.
        			if (WhereTermOperatorType.IN.equals(side.getTerm().getWhereTermOperatorType()))
        			  side.getTerm().setWhereTermOperatorType(WhereTermOperatorType.EQUAL);
        			break;
            }
          }
        }
        mapped = true;
      } else if (side.getOpposite().location != null) {
        if (side.getOpposite().location.getColumn() != null) {
          if (side.getOpposite().location.getColumn() instanceof SelectorLocation) {
            SelectorLocation sel = (SelectorLocation) side.getOpposite().location.getColumn();
            // Without a primitive type, valueColumn stays null and mapped is still set, so the
            // literal is kept unchanged.
            if (sel.getMetaPrimitive() != null) {
              switch (sel.getMetaPrimitive().getType()) {
              case Integer:
              case Long:
              case AutoNumber:
    				// move everything to long
    				valueColumn = resolveValues((Value) selectColumn);
    				if (valueColumn instanceof ValueString) {
		    			// comparing a long attribute with a string
		    			// move this to long
		    			logger.debug(
			                "The query compares an attribute of type long with a string. This string ("
			                    + selectColumn.toString()
			                    + ") will be converted to a long type.");
	                // A numeric string becomes ValueInt, or ValueFloat when Long.parseLong rejects
	                // it: "42" gives 42 and "4.2" gives 4.2. A non-numeric string becomes a
	                // parameter carrying the text, and an empty string becomes null.
	                String value = ((ValueString) valueColumn).getValue();
	                if (value != null && value.length() != 0) {
	                  if (NumberUtils.isNumber(value)) {
	                	  try {
	                	    valueColumn = new ValueInt(Long.parseLong(value));
	                	  } catch (NumberFormatException e) {
	                	    valueColumn = new ValueFloat(Double.parseDouble(value));
	                	  }
	                  } else {
	                	  valueColumn = ValueUnknown.getInstanceWithValue(value);	
	                  }
	                } else {
	                	valueColumn = ValueNull.getInstance();
	                }
    				}
    				break;
                case Float:
                case Currency:
    				// move everything to doubles/floats
    				valueColumn = resolveValues((Value) selectColumn);
    				if (valueColumn instanceof ValueString) {
              // comparing a float attribute with a string
              // move this to float/double
    				  if (logger.isDebugEnabled()) {
    				    logger.debug(
    				        "The query compares an attribute of type long with a string. This string ("
    				            + selectColumn.toString() + ") will be converted to a float type.");
    				  }
    				  // Float and Currency attributes read every numeric string as a double, so
    				  // "42" gives 42.0. Non-numeric and empty strings are handled as for
    				  // integers.
    				  String value = ((ValueString) valueColumn).getValue();
    				  if (value != null && value.length() != 0) {
    				    if (NumberUtils.isNumber(value)) {
    				      valueColumn = new ValueFloat(Double.parseDouble(value));
    				    } else {
    				      valueColumn = ValueUnknown.getInstanceWithValue(value);
    				    }
    				  } else {
    				    valueColumn = ValueNull.getInstance();
    				  }
    				}
    				break;
                case DateTime:
                  // Numbers are epoch milliseconds and strings are parsed as dates. A value kind
                  // that yields no timestamp leaves valueColumn null, so the literal stays; an
                  // unparseable string throws.
                  Timestamp timestamp = toTimestamp(resolveValues((Value) selectColumn));
                  if (timestamp != null) {
                    valueColumn = ValueUnknown.getInstanceWithValue(timestamp);
                  }
                  break;
                case Boolean:
                  // Strings use Boolean.parseBoolean, so only "true" in any case is true. Integers
                  // are true only when positive, so 0 and -1 are false; other kinds keep the
                  // literal.
                  if (selectColumn instanceof ValueString) {
                    String value = ((ValueString) selectColumn).getValue();
                    valueColumn = ValueBoolean.getInstance(Boolean.parseBoolean(value));
                  } else if (selectColumn instanceof ValueInt) {
                    long value = ((ValueInt) selectColumn).getValue();
                    valueColumn = ValueBoolean.getInstance(value > 0);
                  }
                  break;
                default:
                  // Other types go through the generic literal handling, which also substitutes
                  // named parameters.
                  valueColumn = resolveSimpleValue((Value) selectColumn, excludeWhenMissing);
              }
            }
            mapped = true;
          }
        }
      }
    }

    if (mapped) {
      // The replacement takes over the original column's operator type. resolveSimpleValue does
      // the same for the generic path.
      if (valueColumn != null && selectColumn.getOperatorType() != null) {
        valueColumn.setOperatorType(selectColumn.getOperatorType());
      }
    } else {
      valueColumn = resolveSelectColumn(side.getTerm(), selectColumn, excludeWhenMissing);
    }
    // A null result keeps the current column. The side's result, if any, still decides what
    // happens to the term.
    if (valueColumn != null) {
      side.setColumn(valueColumn);
    }

  }

  private WhereClauseItem buildRangeItem(TermSide side, Object start, Object end) {
    WhereTerm startTerm = null;
    WhereTerm endTerm = null;

    // Lower bounds use >= and upper bounds use <, so ranges are half-open. Start 1 and end 10 give
    // AND(x >= 1, x < 10). Null bounds and open extremes are left out, and with neither bound the
    // method returns null.
    if (start != null && isNotMinValue(start)) {
      startTerm = buildBoundTerm(side, start, WhereTermOperatorType.GREATER_OR_EQUAL);
    }

    if (end != null && isNotMaxValue(end)) {
      endTerm = buildBoundTerm(side, end, WhereTermOperatorType.LESS);
    }

    WhereClauseItem result = null;
    if (startTerm != null) {
      if (endTerm != null) {
        WhereClause collectionClause = new WhereClause(WhereClauseOperatorType.AND);
        collectionClause.addItem(startTerm);
        collectionClause.addItem(endTerm);
        result = collectionClause;
      } else {
        result = startTerm;
      }
    } else if (endTerm != null) {
      result = endTerm;
    }
    return result;
  }

  private WhereTerm buildBoundTerm(TermSide side, Object value, WhereTermOperatorType compare) {
    Object v;
    // The same timestamp rules as for collection values apply: dates always convert, and Longs
    // convert only against a date-time location.
    if (value instanceof Date) {
      v = new java.sql.Timestamp(((Date) value).getTime());
    } else {
      if (side.getOpposite().location != null && side.getOpposite().location.isDateTime()
          && value instanceof Long) {
        v = new java.sql.Timestamp((Long) value);
      } else v = value;
    }

    // Each bound is a separate clone of the term, so a start and an end can carry different
    // values. A side still holding a RANGEBEGIN/RANGEEND function keeps the operator written in
    // the query.
    WhereTerm term = side.getTerm().clone();
    if (!(side.getColumn() instanceof ExtendedFunction)) {
      term.setWhereTermOperatorType(compare);
    }
	ValueUnknown unknownValue;
    // The value side must be a ValueUnknown, or a function whose first argument is one. In the
    // latter case the clone's function is replaced by that parameter.
    if (side.isRightSide()) {
      if (term.getRightElementField() instanceof ExtendedFunction) {
		ExtendedFunction function = (ExtendedFunction) term.getRightElementField();
		unknownValue = (ValueUnknown) function.getSelectColumnsIterator().next();
        term.setRightElementField(unknownValue);
      } else {
    	  unknownValue = (ValueUnknown) term.getRightElementField();
      }
    } else {
      if (term.getLeftElementField() instanceof ExtendedFunction) {
		ExtendedFunction function = (ExtendedFunction) term.getLeftElementField();
		unknownValue = (ValueUnknown) function.getSelectColumnsIterator().next();
        term.setLeftElementField(unknownValue);
      } else {
    	  unknownValue = (ValueUnknown) term.getLeftElementField();
      }
    }
    // The converted bound is set on the parameter held by the clone's value side.
    unknownValue.setParameterValue(v);
    return term;
  }

  private boolean isNotMinValue(Object value) {
    // Long.MIN_VALUE, negative infinity and a BigDecimal whose longValue() equals Long.MIN_VALUE
    // mark an open lower end. Any other type or value counts as a real bound.
    if(value instanceof Long) {
      if(((Long)value).equals(Long.MIN_VALUE)) return false;
    } else if(value instanceof Double) {
      if(((Double)value).equals(Double.NEGATIVE_INFINITY)) return false;
    } else if (value instanceof BigDecimal) {
      if(((BigDecimal)value).longValue() == Long.MIN_VALUE) return false;
    }
    return true;
  }
  private boolean isNotMaxValue(Object value) {
    // The upper-end counterpart, checking for Long.MAX_VALUE, positive infinity or a BigDecimal
    // with that long value.
    if(value instanceof Long) {
      if(((Long)value).equals(Long.MAX_VALUE)) return false;
    } else if(value instanceof Double) {
      if(((Double)value).equals(Double.POSITIVE_INFINITY)) return false;
    } else if (value instanceof BigDecimal) {
      if(((BigDecimal)value).longValue() == Long.MAX_VALUE) return false;
    }
    return true;
  }

  /**
   * Converts a value compared with a marked location into numeric object ids. It records the
   * object type of the first id found; that type later names a '?' FROM placeholder and binds
   * security metaobjects.
   */
  private SelectColumn resolveValue(TermSide side, Value value, boolean excludeWhenMissing) {
    SelectColumn newColumn = value;
    String type = null;
    if (value instanceof ValueSequence) {
      // move the Dravivo Ids to values
      ValueSequence<?> oldValues = (ValueSequence<?>) value;
      // toIdentifiers throws on any element that is not an identifier. An empty sequence leaves
      // the original value in place.
      List<IDravivoIdentifier> values = toIdentifiers(oldValues);
      if (values.size() > 0) {
        ValueSequence<Value> newValues = new ValueSequence<Value>(values.size());
        boolean first = true;
        for (IDravivoIdentifier id : values) {
          // Only the first identifier's object type is recorded; types of later ids are not
          // compared.
          if (first) {
            type = id.getObjectType();
            first = false;
          }
          newValues.addValue(new ValueInt(id.toLong()));
        }
        newColumn = newValues;
      }
    } else if (value instanceof ValueUnknown) {
      ValueUnknown vP = (ValueUnknown) value;
      if (vP.getParameterName() != null) {
        ParameterValue preDefinedValue =
            bus.getQuery().getPreDefinedParameterValue(vP.getParameterName());
        // Missing value: with excludeWhenMissing the side is marked invalid; otherwise the
        // parameter becomes a literal null.
        if (preDefinedValue == null) {
          if(excludeWhenMissing) {
            side.result = new ResultHolder(false);
          } else {
            newColumn = ValueNull.getInstance();
          }
        } else if (preDefinedValue.getType().equals(ParameterType.COLLECTION)) {
          final List<Object> collection = preDefinedValue.getCollectionValue();
          boolean hasNull = false;
          final ValueSequence<Value> newSequence = new ValueSequence<Value>(collection.size());
          final List<SelectColumn> subColumns = Lists.newArrayList();
          boolean first = true;
          for (Object ids : collection) {
            if (ids == null) {
              hasNull = true;
            } else {
              if (ids instanceof AbstractRetrieveRequest) {
                try {
                  // Each request is built into a query and mapped as a subquery with
                  // excludeWhenMissing off. A build failure is rethrown unchecked.
                  final RetrieveRequest builder = ((AbstractRetrieveRequest) ids).createRetrieval(context);
                  final SelectQuery subQuery = builder.getQuery();
                  final SubQuery subQueryWrapper = new SubQuery(subQuery);
                  subColumns.add(resolveSelectColumn(side.getTerm(), subQueryWrapper, false));
                } catch (ConnectionBusException e) {
                  throw new ConnectionBusRuntimeException(e);
                }
              } else if (ids instanceof IDravivoIdentifier) {
                final IDravivoIdentifier id = (IDravivoIdentifier) ids;
                if (first) {
                  type = id.getObjectType();
                  first = false;
                }
                newSequence.addValue(new ValueInt(id.toLong()));
              } else {
                // Any entry other than null, a retrieve request or an identifier aborts the
                // mapping.
                throw new ConnectionBusRuntimeException(
                    "Unknown ID parameter must be of type IDravivoIdentifier, not '"
                        + ids.getClass() + "'.");
              }
            }
          }
          WhereClause clause = new WhereClause(WhereClauseOperatorType.OR);
          if (newSequence.size() > 0) {
            final WhereTerm term = side.getTerm().clone();
            clause.addItem(term);
            if (side.isRightSide()) {
              term.setRightElementField(newSequence);
            } else {
              term.setLeftElementField(newSequence);
            }
          }
          if (subColumns.size() > 0) {
            for (SelectColumn column : subColumns) {
              final WhereTerm term = side.getTerm().clone();
              clause.addItem(term);
              if (side.isRightSide()) {
                term.setRightElementField(column);
              } else {
                term.setLeftElementField(column);
              }
              term.setWhereTermOperatorType(WhereTermOperatorType.IN);
            }
          }
          if (hasNull) {
            final WhereTerm term = side.getTerm().clone();
            clause.addItem(term);
            if (side.isRightSide()) {
              term.setRightElementField(ValueNull.getInstance());
            } else {
              term.setLeftElementField(ValueNull.getInstance());
            }
            term.setWhereTermOperatorType(WhereTermOperatorType.IS);
          }
          // An empty collection still yields one term, holding an empty sequence. The original
          // term adopts that clone's operator and, when this is the right side, the empty sequence
          // as its column.
          if (clause.getItems().size() == 0) {
            // There are no items in this collection!
            final WhereTerm emptyTerm = side.getTerm().clone();
            if (side.isRightSide()) {
              emptyTerm.setRightElementField(newSequence);
            } else {
              emptyTerm.setLeftElementField(newSequence);
            }
            clause.addItem(emptyTerm);
            WhereTerm resultTerm = clause.getFirstWhereTerm();
            side.getTerm().setWhereTermOperatorType(resultTerm.getWhereTermOperatorType());
            if (side.isRightSide()) {
              newColumn = side.isRightSide()?resultTerm.getRightElementField():resultTerm.getLeftElementField();
            }
          } else {
            // The OR clause replaces the term. newColumn is null so the side's column is not
            // overwritten.
            side.result = new ResultHolder(clause);
            newColumn = null;
          }
        } else {
          // Single value
          Object vP2 = preDefinedValue.getValue();
          // A get request is mapped as a subquery, and the operator becomes IN so the column is
          // tested against the subquery's rows.
          if (vP2 instanceof IGetRequest) {
            final IGetRequest rr = (IGetRequest) vP2;
            try {
              // Only IGetRequest values are accepted here, and they must also be AbstractRetrieveRequest
              // instances.
              final RetrieveRequest builder = ((AbstractRetrieveRequest) rr).createRetrieval(context);
              final SelectQuery subQuery = builder.getQuery();
              final SubQuery subQueryWrapper = new SubQuery(subQuery);
              newColumn = resolveSelectColumn(side.getTerm(), subQueryWrapper, false);
              side.getTerm().setWhereTermOperatorType(WhereTermOperatorType.IN);
            } catch (ConnectionBusException e) {
              throw new ConnectionBusRuntimeException(e);
            }
          } else {
            if (vP2 == null) {
              newColumn = ValueNull.getInstance();
            } else if (vP2 instanceof IDravivoIdentifier) {
              IDravivoIdentifier id = (IDravivoIdentifier) vP2;
              type = id.getObjectType();
              // The parameter is rebound to the id's numeric form, and the id's type is recorded
              // as in the collection case.
              vP.setParameterValue(id.toLong());
            } else {
              throw new ConnectionBusRuntimeException(
                  "Unknown ID parameter must be of type IDravivoIdentifier, not '" + vP2.getClass()
                      + "'.");
            }
          }
        }
      }
    } else if (value instanceof ValueNull) {
      // Preserve the 'null' value.
      newColumn = value;
    } else {
      // single value
      Value oldValue = resolveValues(value);
      // Other literals are token-resolved and then read as one identifier; toIdentifier throws
      // when that fails. "ID_7" becomes ValueInt with the id's numeric form.
      IDravivoIdentifier id = toIdentifier(oldValue);
      type = id.getObjectType();
      newColumn = new ValueInt(id.toLong());
    }
    if (type != null) {
      FromClause from = bus.getQuery().getFrom();
      if (from.getElements().size() > 0) {
        Location aLocation = from.getElements().get(0);
        // The first FROM entity named '?' is a placeholder. It takes the discovered type, and its
        // FromEntry is moved from key '?' to the type in the bus map, so an entry under '?' must
        // exist then.
        if (aLocation.getUniqueName().equals("?")) {
          // replace the placeholder entity name
          aLocation.setName(type);
          // move the bus FromEntry
          Map<String, FromEntry> entryMap = bus.getFromsByName();
          FromLocation insertFL = entryMap.get("?").getFromLocation();
          insertFL.setName(type);
          entryMap.remove("?");
          bus.addFromLocation(type, insertFL);
        }
      }
      // Security columns of the opposite location's column get the type's metaobject. The opposite
      // side's column is used instead when there is no location or it has no column.
      ColumnReference location = side.getOpposite().location;
      if (location != null && location.getColumn() != null) {
        setSecurityMetaobjects(location.getColumn(), type);
      } else {
        SelectColumn column = side.getOpposite().getColumn();
        if (column != null) {
          setSecurityMetaobjects(column, type);
        }
      }
    }
    return newColumn;
  }

  /**
   * Set the Metaobject to the needed security columns.
   *
   * @param column The select column.
   * @param type The new metaobject type.
   */
  private void setSecurityMetaobjects(SelectColumn column, String type) {
    // Only infos with an association and no metaobject yet are filled. They are filled only when
    // the type's metaobject is a subclass of the association's parent or child.
    final Set<SelectColumnInfo> infos = column.getSecurityColumnNames();
    if (infos != null) {
      for (SelectColumnInfo info : infos) {
        if (info.getAssociation() != null && info.getAssociatedMetaobject() == null) {
          IMetaObject metaobject = MetaLookup.getMetaObject(core, type);
          IMetaAssociation association = info.getAssociation();
          if (core.isSubClassOf(association.getParent(), metaobject)
              || core.isSubClassOf(association.getChild(), metaobject)) {
            info.setAssociatedMetaobject(metaobject);
          }
        }
      }
    }
  }

  /**
   * Map a select column that belongs to the given {@link WhereTerm}.
   */
  public SelectColumn resolveSelectColumn(WhereTerm whereTerm, SelectColumn selectColumn,
      boolean excludeWhenMissing) {
    // The first matching kind decides how the column is mapped, and kinds not listed are returned
    // unchanged. A null result means the column was excluded, and callers such as resolveColumns
    // drop it.
    SelectColumn mappedColumn;
    if (selectColumn instanceof SelectorLocation) {
      mappedColumn = resolveLocationColumn((SelectorLocation) selectColumn);
    } else if (selectColumn instanceof AggregateExpr) {
      mappedColumn = resolveAggregate(whereTerm, (AggregateExpr) selectColumn);
    } else if (selectColumn instanceof SelectColumnGroup) {
      mappedColumn = resolveGroup(whereTerm, (SelectColumnGroup) selectColumn, excludeWhenMissing);
    } else if (selectColumn instanceof ExtendedFunction) {
      mappedColumn = resolveFunction(whereTerm, (ExtendedFunction) selectColumn, excludeWhenMissing);
    } else if (selectColumn instanceof CaseExpr) {
      mappedColumn = resolveCase(whereTerm, (CaseExpr) selectColumn);
    } else if (selectColumn instanceof WhereClauseItem) {
      mappedColumn = filterItem((WhereClauseItem) selectColumn, excludeWhenMissing);
    } else if (selectColumn instanceof SubQuery) {
      mappedColumn = resolveSubQuery(whereTerm, (SubQuery) selectColumn);
    } else if (selectColumn instanceof Value) {
      mappedColumn = resolveSimpleValue((Value) selectColumn, excludeWhenMissing);
    } else {
      mappedColumn = selectColumn;
    }
    return mappedColumn;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void resolveColumns(WhereTerm path, ListIterator collection,
      boolean excludeWhenMissing) {
    // Each element is replaced in place through the iterator. A null result removes it, so groups
    // and function arguments shrink when a parameter is excluded.
    while (collection.hasNext()) {
      Object oThing = collection.next();
      SelectColumn thing = (SelectColumn) oThing;
      thing = resolveSelectColumn(path, thing, excludeWhenMissing);
      if (thing != null) {
        collection.set(thing);
      } else {
        // remove from collection
        collection.remove();
      }
    }
  }

  private SelectColumn resolveLocationColumn(SelectorLocation selectColumn) {
    SelectorLocation column = selectColumn;
    // Resolves the path with column-path splitting and inner joins. It then registers an aliased
    // join and records the join element, as applyColumnDefinition does, and returns the mapped
    // column.
    column.setLocationSplitter(new ColumnPathLocationSplitter(bus.getCore()));
    ColumnReference selection =
        JoinPathResolver.resolvePath(bus, column, JoinOperatorType.INNER);
    if (selection.getAlias() != null) {
      if (selection.getContext() != null) {
        selection.getContext().getJoins().addJoin(selection.getAlias(), selection.getJoinElement());
      } else {
        bus.getJoins().addJoin(selection.getAlias(), selection.getJoinElement());
      }
    }
    setJoinElement(selection.getJoinElement());
    return selection.getColumn();
  }

  private SelectColumn resolveAggregate(WhereTerm whereTerm, AggregateExpr selectColumn) {
    final AggregateExpr f = (AggregateExpr) selectColumn;
    // The inner expression is resolved with excludeWhenMissing off, so a missing parameter becomes
    // a literal null rather than removing the aggregate's argument.
    f.setExpr(resolveSelectColumn(whereTerm, f.getExpr(), false));
    return f;
  }

  private SelectColumnGroup resolveGroup(WhereTerm whereTerm, SelectColumnGroup selectColumn, boolean excludeWhenMissing) {
    final SelectColumnGroup g = (SelectColumnGroup) selectColumn;
    // Group members are resolved in place, and members whose mapping returns null are removed from
    // the group.
    resolveColumns(whereTerm, g.getColumns().listIterator(), excludeWhenMissing);
    return g;
  }

  private ExtendedFunction resolveFunction(WhereTerm whereTerm, ExtendedFunction selectColumn, boolean excludeWhenMissing) {
    final ExtendedFunction f = (ExtendedFunction) selectColumn;
    resolveColumns(whereTerm, f.getSelectColumnsIterator(), excludeWhenMissing);
    // Arguments are resolved first; then only the first argument of DATEPART and DATEDIFF is
    // converted to a timestamp.
    if (FunctionType.DATEPART.equals(f.getFunctionType())
        || FunctionType.DATEDIFF.equals(f.getFunctionType()))
      convertToTimestamp(f.getSelectColumnsIterator());
    return f;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void convertToTimestamp(ListIterator collection) {
    // Only the first element is examined. Ints, numeric strings and numeric parameter values count
    // as epoch milliseconds, so 86400000 becomes one day after the epoch; other value kinds are
    // left as they are.
    if (collection.hasNext()) {
      Object obj = collection.next();
      if (obj instanceof Value) {
        Value value = (Value) obj;
        if (value instanceof ValueInt) {
          ValueInt vi = (ValueInt) value;
          collection.set(ValueUnknown.getInstanceWithValue(new Timestamp(vi.getValue())));
        } else if (value instanceof ValueString) {
          ValueString vs = (ValueString) value;
          long ts = Long.parseLong(vs.getValue());
          collection.set(ValueUnknown.getInstanceWithValue(new Timestamp(ts)));
        } else if (value instanceof ValueUnknown) {
          ValueUnknown vu = (ValueUnknown) value;
          if (vu.getParameterValue() instanceof Number) {
            long ts = ((Number) vu.getParameterValue()).longValue();
            collection.set(ValueUnknown.getInstanceWithValue(new Timestamp(ts)));
          } else if (vu.getParameterValue() instanceof String) {
            long ts = Long.parseLong((String) vu.getParameterValue());
            collection.set(ValueUnknown.getInstanceWithValue(new Timestamp(ts)));
          }
        }
      }
    }
  }

  private SelectColumn resolveCase(WhereTerm whereTerm, CaseExpr selectColumn) {
    final CaseExpr c = (CaseExpr) selectColumn;
    // Every part of the CASE is resolved in place with excludeWhenMissing off, so no branch or
    // operand is removed.
    if (c.getSwitchExpr() != null) {
      c.setSwitchExpr(resolveSelectColumn(whereTerm, c.getSwitchExpr(), false));
    }
    for (WhenClause wc : c.getWhenClauses()) {
      wc.setWhenExpr(resolveSelectColumn(whereTerm, wc.getWhenExpr(), false));
      wc.setThenExpr(resolveSelectColumn(whereTerm, wc.getThenExpr(), false));
    }
    if (c.getElseExpr() != null) {
      c.setElseExpr(resolveSelectColumn(whereTerm, c.getElseExpr(), false));
    }
    return c;
  }

  private SubQuery resolveSubQuery(WhereTerm whereTerm, SubQuery selectColumn) {
    final SelectQuery query = bus.getQuery();

    // The subquery is translated with a fresh retrieval schema, raw results, and this mapper's
    // context as parent. It inherits cascading and the security-disabled flag.
    final RetrievalSchemaImpl options = new RetrievalSchemaImpl();
    options.setAssociationDepth(-1);

    final SubQuery subQuery = (SubQuery) selectColumn;
    SelectQuery sub = subQuery.getQuery();
    // The subquery shares the outer query's predefined parameter values, so parameters it
    // references resolve the same way.
    sub.setPreDefinedParameterValues(query.getPreDefinedParameterValues());

    final QueryOptions queryOptions = new QueryOptions(bus, sub);
    queryOptions.setRetrievalSchema(options);
    queryOptions.setResultType(ResultType.RAW);
    queryOptions.setParent(bus);
    queryOptions.setEnabled(false);
    queryOptions.setCascade(bus.getSetup().isCascade());
    // The subquery's security-disabled flag follows this mapper's.
    queryOptions.setSecurityDisabled(isSecurityDisabled());
    // A term marked as a constraints query term makes the subquery inline. A null term leaves the
    // inline option untouched.
    if(whereTerm != null)
      queryOptions.setInline(whereTerm.isConstraintsQueryTerm());

    final DependentQuery dependentQuery = QueryMapper.translate(queryOptions);
    // A null translation is reported as a lack of access rights for the subquery.
    if (dependentQuery == null) {
      throw new SecurityRuntimeException("No access rights for subquery [" + sub + "]");
    }
    subQuery.setQuery(dependentQuery.getQuery());

    if (whereTerm != null) {
      // For constraint query terms, the ids reported by the translation are stored on the term as
      // metaobject access ids.
      if(whereTerm.isConstraintsQueryTerm()) {
        whereTerm.setMetaobjectAccessIds(dependentQuery.getIds());
      }
    }
    return subQuery;
  }

  private Value resolveSimpleValue(Value oldValue, boolean excludeWhenMissing) {
    Value value = null;
    // Tokens are resolved first. Strings and dates are then bound as parameters, and named
    // parameters take their predefined value, with dates converted to timestamps.
    value = resolveValues(oldValue);
    if (value instanceof ValueString) {
      value = ValueUnknown.getInstanceWithValue(((ValueString) value).getValue());
    } else if (value instanceof ValueDate) {
      Timestamp ts = toTimestamp(value);
      if (ts != null) {
        value = ValueUnknown.getInstanceWithValue(ts);
      }
    } else if (value instanceof ValueUnknown) {
      ValueUnknown vP = (ValueUnknown) value;
      if (vP.getParameterName() != null) {
        ParameterValue preDefinedValue =
            bus.getQuery().getPreDefinedParameterValue(vP.getParameterName());
        if (preDefinedValue == null) {
          // A null return makes resolveColumns remove the element. In resolveColumn it means the
          // side keeps its old column.
          if(excludeWhenMissing) {
            value = null;
          } else {
            value = ValueNull.getInstance();
          }
        }else {
          Object vP2 = preDefinedValue.getValue();
          if (vP2 instanceof Date) {
            vP2 = new java.sql.Timestamp(((Date) vP2).getTime());
          }
          vP.setParameterValue(vP2);
        }
      }
    }
    // The replacement takes the original value's operator type, so operators attached to a literal
    // survive mapping.
    if (value != null && oldValue.getOperatorType() != null) {
      value.setOperatorType(oldValue.getOperatorType());
    }
    return value;
  }

  /**
   * Resolves token values in a single value or in each element of a sequence.
   */
  @SuppressWarnings("unchecked")
  private Value resolveValues(Value value) {
    Value newValue;
    // Sequences are rebuilt into a new ValueSequence element by element; the method does not
    // change the given sequence object.
    if (value instanceof ValueSequence) {
      ValueSequence<?> sequence = (ValueSequence<?>) value;
      ValueSequence<Value> newValues = new ValueSequence<Value>(sequence.size());
      List<?> values = sequence.getValues();
      for (Value subValue : (List<Value>) values) {
        subValue = resolveTokenValue(subValue);
        newValues.addValue(subValue);
      }
      newValue = newValues;
    } else {
      Value subValue = resolveTokenValue(value);
      newValue = subValue;
    }

    return newValue;
  }

  private Timestamp toTimestamp(Value value) {
    Timestamp timestamp = null;
    // Dates, ints and strings convert to a timestamp; any other value kind returns null.
    if (value instanceof ValueDate) {
      ValueDate vd = (ValueDate) value;
      timestamp = new java.sql.Timestamp(vd.getValue().getTime());
    } else if (value instanceof ValueInt) {
      ValueInt vi = (ValueInt) value;
      timestamp = new java.sql.Timestamp(vi.getValue());
    } else if (value instanceof ValueString) {
      ValueString vs = (ValueString) value;
      String stringValue = vs.getValue();
      // Strings that look numeric count as epoch milliseconds. Other strings are parsed as dates
      // in the session's time zone.
      if (NumberUtils.isNumber(stringValue)) {
        // assume a long value
        long ts = Long.parseLong(stringValue);
        timestamp = new java.sql.Timestamp(ts);
      } else {
        // parse as a date in the session time zone
        final Date date =
            DataType.parseDate(stringValue, TimeZoneUtil.getSessionTimeZone(context));
        // A string that is neither numeric nor a parseable date is an error rather than a null
        // result.
        if (date != null) {
          timestamp = new java.sql.Timestamp(date.getTime());
        } else {
          throw new ConnectionBusRuntimeException("The value '" + value
              + "' does not have a valid date time format.");
        }
      }
    }
    return timestamp;
  }

  /**
   * Resolves token values.
   */
  private Value resolveTokenValue(Value value) {
    Value subValue;
    // Only strings go through token resolution. A Calendar becomes a date, an object becomes its
    // identifier, and a String becomes a new string value; any other result keeps the original
    // value.
    if (value instanceof ValueString) {
      final Object resolvedToken =
          core.resolveTokens(context, ((ValueString) value).getValue());
      if (resolvedToken instanceof Calendar) {
        final Calendar cal = (Calendar) resolvedToken;
        subValue = new ValueDate(cal);
      } else if (resolvedToken instanceof IDravivoObject) {
        final IDravivoObject obj = (IDravivoObject) resolvedToken;
        subValue = new ValueIdentifier(obj.getId());
      } else if (resolvedToken instanceof String) {
        subValue = new ValueString((String) resolvedToken);
      } else {
        subValue = value;
      }
    } else {
      subValue = value;
    }
    return subValue;
  }

  /**
   * Move the CB 'values' to Dravivo identifiers.
   */
  private List<IDravivoIdentifier> toIdentifiers(ValueSequence<?> sequence) {
    // Keeps the sequence's order and fails on the first element that yields no identifier.
    final List<IDravivoIdentifier> ids = new ArrayList<IDravivoIdentifier>(sequence.size());
    final Iterator<?> iterator = sequence.iterator();
    while (iterator.hasNext()) {
      Value value = (Value) iterator.next();
      IDravivoIdentifier id = toIdentifier(value);
      if (id != null) {
        ids.add(id);
      } else {
        throw new ConnectionBusRuntimeException(
            "A valid identifier is expected. The value '" + value + "' isn't a valid identifier.");
      }
    }
    return ids;
  }

  /**
   * Move the CB 'value' to a Dravivo identifier.
   */
  private IDravivoIdentifier toIdentifier(Value value) {
    try {
      if (value instanceof ValueIdentifier) {
        return ((ValueIdentifier) value).getValue();
      } else if (value instanceof ValueString) {
        String id = ((ValueString) value).getValue();
        // String ids may carry an "ID_" prefix or be wrapped in '%' signs. "ID_123", "%123%" and
        // "%123" all become "123" before the core parses them.
        if (id.startsWith("ID_")) {
          id = id.substring(3);
        } else if (id.startsWith("%")) {
          if (id.endsWith("%")) {
            id = id.substring(1, id.length() - 1);
          } else {
            id = id.substring(1);
          }
        }
        return core.createDravivoIdentifier(id);
      } else if (value instanceof ValueInt) {
        long id = ((ValueInt) value).getValue();
        return core.createDravivoIdentifier(id);
      } else {
        throw new ConnectionBusRuntimeException(
            "A valid identifier is expected. The value '" + value + "' isn't a valid identifier.");
      }
    } catch (CoreRuntimeException e) {
      throw new ConnectionBusRuntimeException("A valid identifier is expected. The value '" + value
          + "' isn't a valid identifier.", e);
    }
  }

  /**
   * <p>
   * Setter for the field <code>joinElement</code>.</p>
   *
   * @param joinElement a {@link JoinClauseElement} object.
   */
  private void setJoinElement(JoinClauseElement joinElement) {
    this.joinElement = joinElement;
  }

  /**
   * <p>
   * Getter for the field <code>joinElement</code>.</p>
   *
   * @return a {@link JoinClauseElement} object.
   */
  public JoinClauseElement getJoinElement() {
    // Returns the join element of the most recent location this mapper resolved, or null before
    // any has been resolved.
    return joinElement;
  }

  class TermSides {
    TermSide left;
    TermSide right;

    /**
     * Both sides wrap the same term, each linked to the other, so resolution of one side can read
     * the opposite side's flags and location.
     */
    public TermSides(WhereTerm term) {
      left = new TermSide(term, false);
      right = new TermSide(term, true);

      left.opposite = right;
      right.opposite = left;
    }

    public TermSide getLeft() {
      return left;
    }

    public TermSide getRight() {
      return right;
    }
  }

  class TermSide {
    boolean rightSide;
    WhereTerm term;
    TermSide opposite;
    /**
     * true when this side's location is marked, or when its path failed to resolve. It makes the
     * opposite value map as identifiers.
     */
    boolean resolved;
    /**
     * true once this side was taken as a location. applyColumnDefinition re-resolves a side only
     * when this is false.
     */
    boolean located;
    /**
     * The resolved column reference; it stays null for EXIST sides and unresolvable paths.
     */
    ColumnReference location;
    /**
     * Set only when resolving this side decides the term's fate, either dropping it or supplying a
     * replacement.
     */
    ResultHolder result;

    public TermSide(WhereTerm term, boolean rightSide) {
      this.term = term;
      this.rightSide = rightSide;
    }

    /**
     * Reads and writes go straight to the shared term, so setColumn changes what the opposite
     * side's term holds too.
     */
    SelectColumn getColumn() {
      if (!rightSide) {
        return term.getLeftElementField();
      }
      return term.getRightElementField();
    }

    void setColumn(SelectColumn column) {
      if (!rightSide) {
        term.setLeftElementField(column);
      } else {
        term.setRightElementField(column);
      }
    }

    TermSide getOpposite() {
      return opposite;
    }

    WhereTerm getTerm() {
      return term;
    }

    /** @return the rightSide */
    public boolean isRightSide() {
      return rightSide;
    }
  }

  /**
   * Insert constraints into the given WhereClause.
   *
   * @param where The WhereClause object to be constrained.
   * @param checkRights Access rights to be checked.
   */
  public void applyConstraints(WhereClause where, Set<UUID> checkRights) {
    // Only a filter shared by every item comes back here. Differing filters were already attached
    // item by item inside collectConstraints.
    final AccessFilter clause = collectConstraints(where, checkRights);
    // Under AND the filter is prepended at index 0. Otherwise the old items move into a sub-clause
    // with the old operator, so OR(a, b) becomes AND(filter, OR(a, b)).
    if (clause != null && clause.getWhereClause() != null) {
      // add a defined part of the clause
      if (WhereClauseOperatorType.AND.equals(where.getWhereClauseOperatorType())) {
        where.getItems().add(0, clause.getWhereClause());
      } else {
        // move the complete clause to a separate clause
        // this is needed because the where clause is not of type 'AND'
        final WhereClause subClause =
            new WhereClause(where.getWhereClauseOperatorType());
        // The items are copied before the list is cleared, so the sub-clause keeps them in their
        // original order.
        for (WhereClauseItem item : where.getItems()) {
          subClause.addItem(item);
        }
        where.getItems().clear();
        where.setWhereClauseOperatorType(WhereClauseOperatorType.AND);
        where.addItem(clause.getWhereClause());
        where.addItem(subClause);
      }
    }
  }

  /**
   * Collect constraints on own path. Recursively.
   *
   * @param where the WhereClause object to be constrained.
   * @param checkRights Access rights to be checked.
   * @return Filter for any access rights if present.
   */
  private AccessFilter collectConstraints(WhereClause where, Set<UUID> checkRights) {
    // One filter per item in item order, so an index into constraints matches the same index in
    // where's items.
    final List<AccessFilter> constraints = new ArrayList<AccessFilter>();
    final ListIterator<WhereClauseItem> iterator = where.getItems().listIterator();
    while (iterator.hasNext()) {
      WhereClauseItem item = iterator.next();
      if (item instanceof WhereClause) {
        // A nested clause returns its shared filter, or null after it has attached differing
        // filters to its own items.
        constraints.add(collectConstraints((WhereClause) item, checkRights));
      } else if (item instanceof WhereTerm) {
        constraints.add(constraintOf((WhereTerm) item, checkRights));
      }
    }

    boolean oneFilter = true;
    // Reads the first filter without a size check, so the clause must have at least one item; a
    // null first filter counts as one filter only when every filter is null.
    AccessFilter compareFilter = constraints.get(0);
    if (constraints.size() > 1) {
      for (int i = 1; i < constraints.size(); i++) {
        AccessFilter other = constraints.get(i);
        // Items share one filter only when every filter has the same id sets; a null mixed with
        // non-null filters ends the shared case.
        if (compareFilter == null ? other != null
            : (other == null || !ObjectUtils.equals(other.getIdSets(), compareFilter.getIdSets()))) {
          oneFilter = false;
          break;
        }
      }
    }
    AccessFilter returnFilter = null;
    // construct a new set of clauses (as replacements)
    if (oneFilter) {
      // We have a clause that covers a complete 'where' clause
      // signal the parent.
      returnFilter = compareFilter;
    } else {
      // Differing filters are attached inside this clause. null is returned so the parent does not
      // apply them again.
      groupConstraints(where, constraints);
    }
    return returnFilter;
  }

  /**
   * Group filters and access rights where possible into WhereClause and AccessFilter.
   *
   * @param where the clause whose items are grouped.
   * @param filters the filters belonging to the items of the clause.
   */
  private void groupConstraints(WhereClause where, List<AccessFilter> filters) {
    final List<WhereClauseItem> items = where.getItems();
    final Set<Integer> ignoreSet = new HashSet<Integer>();
    final int size = filters.size();
    // With a single filter, only the last-item step below runs.
    if (size > 1) {
      // Build a map of entries to group away.
      for (int i = 0; i < size - 1; i++) {
        final AccessFilter outerFilter = filters.get(i);
        WhereClause whereClause = null;
        // Later items whose filters have the same id sets as item i are gathered with it into one
        // clause using the where's operator. With filters A, B, A, items 0 and 2 become AND(A's
        // clause, op(item0, item2)), and item 2 is marked for removal.
        if (outerFilter != null && outerFilter.getWhereClause() != null) {
          for (int j = i + 1; j < size; j++) {
            final AccessFilter innerFilter = filters.get(j);
            if (innerFilter != null && ObjectUtils.equals(outerFilter.getIdSets(), innerFilter.getIdSets())) {
              if (whereClause == null) {
                // only build new clauses when needed
                whereClause = new WhereClause(where.getWhereClauseOperatorType());
                whereClause.addItem(items.get(i));
              }
              whereClause.addItem(items.get(j));
              ignoreSet.add(j);
            }
          }
        }
        if (whereClause != null) {
          // Sub clause has been built map all remaining contraints
          WhereClauseItem sourceItem = outerFilter.getWhereClause();
          WhereClause newWhereClause = new WhereClause(WhereClauseOperatorType.AND);
          newWhereClause.addItem(sourceItem);
          newWhereClause.addItem(whereClause);
          items.set(i, newWhereClause);
        } else {
          // An item without partners but with its own filter is wrapped as AND(filter clause,
          // item). Items without a filter are left as they are.
          WhereClauseItem sourceItem = outerFilter == null ? null : outerFilter.getWhereClause();
          if (sourceItem != null) {
            // map the single constraint on the new where clause.
            WhereClause newWhereClause = new WhereClause(WhereClauseOperatorType.AND);
            newWhereClause.addItem(sourceItem);
            newWhereClause.addItem(items.get(i));
            items.set(i, newWhereClause);
          } // else: do not change anything.
        }
      }
    }
    // The loop above stops before the last index. The last item is wrapped here unless an earlier
    // group already absorbed it.
    final int lastIndex = size - 1;
    if (!ignoreSet.contains(lastIndex)) {
      // Final element does not belong to a complex expressions.
      final AccessFilter lastFilter = filters.get(lastIndex);
      final WhereClauseItem aRights = lastFilter == null ? null : lastFilter.getWhereClause();
      if (aRights != null) {
        // map a single constraint on the new term
        WhereClause newWhereClause = new WhereClause(WhereClauseOperatorType.AND);
        newWhereClause.addItem(aRights);
        newWhereClause.addItem(items.get(lastIndex));
        items.set(lastIndex, newWhereClause);
      } // else: do not change anything.
    }
    // Remove all elements in the ignore set.
    if (ignoreSet.size() > 0) {
      final Iterator<?> itemsIter = items.iterator();
      final Iterator<?> iterator = filters.iterator();
      for (int i = 0; i < size; i++) {
        itemsIter.next();
        iterator.next();
        if (ignoreSet.contains(i)) {
          itemsIter.remove();
          iterator.remove();
        }
      }
    }
  }

  /**
   * Check access right for a where term.
   *
   * @param term the where term to be checked.
   * @param checkRights Set of checked access rights.
   */
  private AccessFilter constraintOf(WhereTerm term, Set<UUID> checkRights) {
    // A new RetrieveRightsBuilder is created for each term, built on this mapper's query context.
    return new RetrieveRightsBuilder(bus, false).buildRights(term, checkRights);
  }

  /**
   * Is security disabled on this mapper?
   */
  public final boolean isSecurityDisabled() {
    // An override from setSecurityDisabled wins over the setup flag. resolveSubQuery passes the
    // result on to subqueries.
    if (enabledOverride != null) {
      return enabledOverride;
    } else {
      return this.bus.getSetup().securityDisabled;
    }
  }

  /**
   * Set whether security is disabled on this mapper.<br>
   * Overrides the security setting of the query setup.
   */
  public final void setSecurityDisabled(boolean enabled) {
    // The argument is stored as is and returned by isSecurityDisabled, so passing true means
    // security is disabled.
    enabledOverride = enabled;
  }
}
