/*
 * Rewrites the WHERE conditions of a query in place: column paths become resolved column
 * expressions and parameter references become concrete values, identifier lists, range conditions
 * or subqueries. mapCondition hands groups to mapGroup and comparisons to mapComparison.
 * mapComparison splits each comparison into a BranchPair of left and right Branch objects. The
 * column side is resolved first, through ExpressionResolver, into a PrimitiveBinding. The value
 * side is then mapped by reading that binding: its type, whether it is an identifier column, its
 * join. Range and collection parameters leave a RangeResult on the branch, and its condition
 * replaces the comparison. The join of the last resolved column is kept in root. applyCommonFilter
 * then adds access-rule conditions to a group, once at the top if every child shares them,
 * otherwise one per child.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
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

public class ConnectionBusMapping
{
  /**
   * Session context passed to core token resolution, nested request creation, the session time
   * zone lookup and every subquery's QueryContext.
   */
  private final IContext context;
  private final AccessContext accessContext;
  /**
   * Join of the most recently resolved column; each column mapped by applyColumnDefinition or
   * mapColumn overwrites it, and it stays null until a column is resolved.
   */
  private Join root;
  /**
   * Boxed so that null means no local override; isSecurityDisabled then falls back to the query
   * context's setting.
   */
  private Boolean securityDisabled;
  private final ILogNode logger;
  private final ICore core;

  /**
   * All collaborators come from the access context, so the query, its parameters and its join
   * resolver must already be set up there.
   */
  public ConnectionBusMapping(AccessContext accessContext)
  {
    this.accessContext = accessContext;
    this.context = accessContext.getContext();
    this.core = accessContext.getCore();
    this.logger = core.getLogger("ConnectionBus_Mapping");
  }

  /**
   * Precondition: condition is either a CompoundCondition or a ComparisonCondition, since anything
   * else fails the cast. May return null when the whole condition is dropped, for example a
   * comparison on a parameter that is not found while skipLiteralValues is set.
   */
  public ConditionExpression mapCondition(ConditionExpression condition, boolean skipLiteralValues)
  {
    if (condition instanceof CompoundCondition) {
      return mapGroup((CompoundCondition) condition, skipLiteralValues);
    }
    return mapComparison((ComparisonCondition) condition, skipLiteralValues);
  }

  /**
   * Builds a new group with the same operator and negation and fills it with the mapped children.
   * Children that map to null are left out. When no child remains the method returns null, so the
   * enclosing group drops this one as well and empty groups never reach the query.
   */
  public CompoundCondition mapGroup(final CompoundCondition group, boolean skipLiteralValues)
  {
    final CompoundCondition compound = new CompoundCondition(group.getBooleanOperator());
    compound.setNegated(group.isNegated());

    ConditionExpression child;
    CompoundCondition childs;

    for (ConditionExpression condition : group.getConditions())

    {
      if (condition instanceof CompoundCondition) {
        // child and childs name the same mapped group; childs keeps the group type for the size
        // check, while child may be reassigned to the group's only member.
        child = childs = mapGroup((CompoundCondition) condition, skipLiteralValues);
        if (child != null)
          if (childs.getConditions().size() == 1) {
            child = childs.getConditions().get(0);
            //removing redundant compound
            child.setNegated(child.isNegated() ^ childs.isNegated());
            compound.add(child);
          } else {
            compound.add(childs);
          }
      } else if (condition instanceof ComparisonCondition) {
        child = mapComparison((ComparisonCondition) condition, skipLiteralValues);
        if (child != null)
          compound.add(child);
      }
    }

    // An empty group maps to null rather than to an empty compound.
    return compound.getConditions().size() != 0 ? compound : null;
  }

  /**
   * Returns the mapped comparison, a RangeResult condition that replaces it, or null to drop it.
   * The left side is tried as a column first, then the right side. The side that is not a column
   * is then mapped as a value. If neither side is a column, both sides go through value mapping,
   * which also covers functions, cases and subqueries on both sides.
   */
  private ConditionExpression mapComparison(ComparisonCondition comparison, boolean skipLiteralValues)
  {
    ConditionExpression result = null;
    boolean validLiteral = true;
    BranchPair pair = new BranchPair(comparison);

    Branch columnBranch = pair.getFirst();
    Branch parameterBranch = pair.getSecond();
    Branch branch = null;

    // true when the left operand is a SelectColumn; its binding and skipped flag are set on the
    // branch before the other side is mapped.
    boolean valueLocation = tryMapColumnBound(columnBranch);
    // the order of the following statements must be kept

    if (valueLocation) {
      branch = columnBranch;
      // The value side reads the column side's skipped flag and columnDef, to choose identifier
      // resolution or date and number conversion, so it has to run after tryMapColumnBound.
      mapBoundValue(parameterBranch, skipLiteralValues);
    } else if ((valueLocation = tryMapColumnBound(parameterBranch)) != false) {
      // Right-hand column: the left operand is the value, mapped only after the right side's
      // binding exists.
      mapBoundValue(columnBranch, skipLiteralValues);
      branch = parameterBranch;
    } else {
      // No column side: both operands are mapped as plain expressions without a binding to guide
      // conversion.
      mapBoundValue(columnBranch, skipLiteralValues);
      mapBoundValue(parameterBranch, skipLiteralValues);
    }

    // Only the right-hand branch's RangeResult can supply a replacement condition; the left
    // branch's bound is checked just for validity.
    RangeResult range = parameterBranch.bound;

    if (range != null) {
      validLiteral &= range.valid;
    }

    if (valueLocation) {

      // Runs after the value side is mapped. It swaps the column side's SelectColumn for the
      // resolved column expression and registers the join.
      applyColumnDefinition(branch);
    }

    // An invalid bound on either side drops the comparison by returning null. Example: a RANGE
    // parameter with start 5 and end 10 yields AND(col >= 5, col < 10). applyOperands then copies
    // in the resolved column, and that compound is returned instead of the comparison.
    if (validLiteral && (columnBranch.bound == null || columnBranch.bound.valid)) {
      if ((range == null) || (range.getResult() == null)) {
        result = comparison;
      } else {
        ConditionExpression c = range.getResult();
        applyOperands(c, comparison);
        result = c;
      }
    }

    return result;
  }

  /**
   * The range conditions were duplicated from the comparison before its column side was resolved.
   * Every non-literal operand of the mapped source is copied into each comparison of target,
   * recursing through compounds. Literal operands keep the bound values that buildBound set.
   */
  private void applyOperands(ConditionExpression target, ComparisonCondition source)
  {
    if (target instanceof ComparisonCondition) {
      ComparisonCondition cond = (ComparisonCondition) target;

      if (!(source.getLeft() instanceof Literal)) {
        cond.setLeft(source.getLeft());
      }

      if (!(source.getRight() instanceof Literal)) {
        cond.setRight(source.getRight());
      }
    } else if (target instanceof CompoundCondition) {
      CompoundCondition compound = (CompoundCondition) target;

      for (ConditionExpression child : compound.getConditions()) {
        applyOperands(child, source);
      }
    }
  }

  /**
   * Returns true when this side is a SelectColumn, so it is treated as the column side. With an
   * EXIST operator the column becomes an EXISTS subquery and no binding is kept. Otherwise the
   * path is resolved with an inner join. An unresolved path leaves converted false, so
   * applyColumnDefinition resolves again and throws if it is still null. It also marks the side
   * skipped, so the opposite literal is resolved as identifiers.
   */
  private boolean tryMapColumnBound(Branch branch)
  {
    Expression expression = branch.getExpression();

    if (expression instanceof SelectColumn) {

      if (ComparisonCondition.ComparisonOperator.EXIST == branch.getComparison().getComparisonOperator()) {

        SelectColumn column = (SelectColumn) expression;

        // marker enables EXISTS subquery generation
        column.reparse(new LocationRef(accessContext.getCore()));

        branch.setExpression(ExistExpressionBuilder.build(accessContext, column));
        branch.converted = true;
      } else {
        SelectColumn column = (SelectColumn) expression;
        column.reparse(new LocationRef(accessContext.getCore()));
        branch.columnDef = ExpressionResolver.resolvePath(accessContext, column, JoinSpec.JoinType.INNER);

        if (branch.columnDef == null) {
          branch.skipped = true;
          branch.converted = false;
        } else {
          // An id or association column marks this side skipped. The opposite literal is then
          // resolved as object identifiers through resolveValue instead of as a plain value.
          branch.skipped = branch.columnDef.isAbsolute();
          branch.converted = true;
          // An association IS NULL asks for the rows without an association row, which an inner join drops.
          if (branch.skipped && branch.columnDef.getJoin() != null && !branch.getComparison().isNegated()
              && ComparisonCondition.ComparisonOperator.IS == branch.getComparison().getComparisonOperator())
            branch.columnDef.getJoin().setJoinKind(JoinSpec.JoinType.LEFT_OUTER);
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Resolves the column if tryMapColumnBound did not, and throws when the path cannot be resolved.
   * It registers the join under the binding's table alias, records the join as root and writes the
   * resolved expression back into the comparison. A converted branch without a binding, as after
   * EXIST, is left unchanged.
   */
  private void applyColumnDefinition(Branch branch)
  {
    Expression valueDef = branch.getExpression();

    if (!branch.converted) {
      branch.columnDef = ExpressionResolver.resolvePath(accessContext, (SelectColumn) valueDef, JoinSpec.JoinType.INNER);

      if (branch.columnDef == null)
        throw new ConnectionBusRuntimeException("Error on creating column definition for location '" + valueDef + "'.");
    }

    if (branch.columnDef != null) {
      JoinResolver joinManager;

      // Only bindings with a table alias register a join. A binding that carries its own access
      // context registers with that context's resolver, otherwise with this mapping's resolver.
      if (branch.columnDef.getTableAlias() != null) {

        if (branch.columnDef.getAccessContext() != null) {
          joinManager = branch.columnDef.getAccessContext().getJoinResolver();
        } else {
          joinManager = accessContext.getJoinResolver();
        }

        joinManager.register(branch.columnDef.getTableAlias(), branch.columnDef.getJoin());
      }

      setRoot(branch.columnDef.getJoin());
      branch.setExpression(branch.columnDef.getExpression());
    }
  }

  /**
   * Maps the value side of a comparison and writes the new expression back into it, unless the
   * result is null. It handles EXIST columns, RANGEBEGIN and RANGEEND functions, literals opposite
   * an identifier column (via resolveValue), parameter references, and plain literals opposite a
   * typed column. Anything else goes through mapExpression. Range and collection parameters leave
   * their condition, or an invalid marker, in branch.bound instead of a new expression.
   */
  private void mapBoundValue(Branch branch, boolean skipLiteralValues)
  {
    Expression valueDef = branch.getExpression();

    if (valueDef != null) {
      boolean converted = false;
      Expression result = null;

      // An EXIST column on the value side becomes an EXISTS subquery, as on the column side.
      if (valueDef instanceof SelectColumn && ComparisonCondition.ComparisonOperator.EXIST == branch.getComparison().getComparisonOperator()) {
        // marker enables EXISTS subquery generation
        SelectColumn column = (SelectColumn) valueDef;
        column.reparse(new LocationRef(accessContext.getCore()));

        result = ExistExpressionBuilder.build(accessContext, column);

        converted = true;
      } else if (valueDef instanceof FunctionExpression) {
        FunctionExpression function = (FunctionExpression) valueDef;

        // The function's first argument must be an ObjectValue naming a parameter; the function
        // itself is replaced by that argument.
        if (FunctionExpression.FunctionType.RANGEBEGIN.equals(function.getType())
            || FunctionExpression.FunctionType.RANGEEND.equals(function.getType())) {
          ObjectValue value = (ObjectValue) function.expressionIterator().next();
          result = value;

          ParameterValue parameterValue = accessContext.getQuery().findParameter(value.getParameterName());

          // A parameter that is not found either drops the comparison (skipLiteralValues) or
          // compares against NULL.
          if (parameterValue == null) {
            // special mapping of ranges with non-existent parameters
            if (skipLiteralValues) {
              branch.bound = new RangeResult(false);
            } else {
              result = NullLiteral.getInstance();
            }
          } else {
            // A COMMON parameter leaves the unwrapped ObjectValue as the new operand.
            switch (parameterValue.getType()) {
              case COMMON:
                break;
              case RANGE:
                Object begin = null;
                Object end = null;

                // Only the matching end of the range is used. Because this side is still the
                // function, buildBound keeps the comparison's own operator. Example: col >=
                // RANGEEND(p) with range [10, 20] yields col >= 20.
                if (FunctionExpression.FunctionType.RANGEBEGIN.equals(function.getType())) {
                  begin = parameterValue.getRangeStart();
                } else {
                  end = parameterValue.getRangeEnd();
                }

                // buildRange returns null when the chosen end is null or an open extreme such as
                // Long.MAX_VALUE; the comparison is then marked invalid and dropped.
                ConditionExpression bound = buildRange(branch, begin, end);

                if (bound != null) {
                  branch.bound = new RangeResult(bound);
                } else {
                  branch.bound = new RangeResult(false);
                }

                break;
              // Each element must be a two-item array [start, end]; RANGEBEGIN picks index 0 and
              // RANGEEND index 1, and the bounds are joined with OR.
              case COLLECTION:
                @SuppressWarnings("unchecked")
                List<Object[]> collection = (List) parameterValue.getCollectionValue();

                CompoundCondition or = new CompoundCondition(CompoundCondition.BooleanOperator.OR);

                for (Object element : collection) {
                  if (!(element instanceof Object[])) {
                    throw new ConnectionBusRuntimeException(
                        "Collection parameter '" + value.getParameterName() + "' doesn't contain correct collection range parameter.");
                  }

                  Object[] range = (Object[]) element;

                  if (range.length != 2) {
                    throw new ConnectionBusRuntimeException(
                        "Collection parameter '" + value.getParameterName() + "' doesn't contain correct collection range parameter.");
                  }

                  Object rangeBegin = null;
                  Object rangeEnd = null;

                  if (FunctionExpression.FunctionType.RANGEBEGIN.equals(function.getType())) {
                    rangeBegin = range[0];
                  } else {
                    rangeEnd = range[1];
                  }

                  ConditionExpression rangeBound = buildRange(branch, rangeBegin, rangeEnd);

                  // The break leaves the whole loop: bounds built for earlier elements stay in the
                  // OR and later elements are not read.
                  if (rangeBound == null) {
                    // invalid -> remove rule
                    break;
                  }

                  or.add(rangeBound);
                }

                // An OR with no bounds marks the comparison invalid, so it is dropped.
                if (or.getConditions().size() > 0) {
                  branch.bound = new RangeResult(or);
                } else {
                  branch.bound = new RangeResult(false);
                }

                break;
              default:
                break;
            }
          }
          // Marking the branch converted keeps mapExpression from processing the value again; only
          // the unary operator is carried over below.
          converted = true;
        }
      } else if (valueDef instanceof Literal) {
        // The opposite column is an identifier or association column, or it could not be resolved.
        // In that case the literal is turned into object identifiers, and parameters may become id
        // lists or subqueries.
        if (branch.getOpposite().skipped) {
          result = resolveValue(branch, (Literal) valueDef, skipLiteralValues);
          converted = true;
        } else if (valueDef instanceof ObjectValue) {
          // variable
          result = valueDef;
          // A parameter reference; without a parameter name the ObjectValue keeps its own value.
          ObjectValue value = (ObjectValue) valueDef;

          if (value.getParameterName() != null) {
            ParameterValue parameterValue = accessContext.getQuery().findParameter(value.getParameterName());

            // Same handling of an unknown parameter as for ranges: drop the comparison or compare
            // against NULL.
            if (parameterValue == null) {
              // special mapping of IN with non-existent / empty parameters
              if (skipLiteralValues) {
                branch.bound = new RangeResult(false);
              } else {
                result = NullLiteral.getInstance();
              }
            } else {
              switch (parameterValue.getType()) {
                case COMMON:
                  // A Date becomes a Timestamp. A Long also becomes a Timestamp, as epoch
                  // milliseconds, when the opposite column is a date-time, e.g. 0L gives the epoch
                  // instant. A null value turns the operand into NULL.
                  Object source = parameterValue.getValue();

                  if (source == null) {
                    result = NullLiteral.getInstance();
                  } else {

                    if (source instanceof Date) {
                      source = new Timestamp(((Date) source).getTime());
                    } else if ((branch.getOpposite().columnDef != null) && branch.getOpposite().columnDef.isDateTime() && (source instanceof Long))
                      source = new Timestamp((Long) source);

                    value.setValue(source);
                  }
                  // a single value cannot be compared with IN -> use EQUAL
                  if (ComparisonCondition.ComparisonOperator.IN.equals(branch.getComparison().getComparisonOperator())) {
                    branch.getComparison().setOperator(ComparisonCondition.ComparisonOperator.EQUAL);
                  }

                  break;
                case RANGE:
                  // Both ends are used, the start inclusive and the end exclusive; e.g. range [5,
                  // 10] gives AND(col >= 5, col < 10), and [Long.MIN_VALUE, 10] gives just col <
                  // 10.
                  ConditionExpression bound = buildRange(branch, parameterValue.getRangeStart(), parameterValue.getRangeEnd());

                  if (bound != null) {
                    branch.bound = new RangeResult(bound);
                  } else {
                    branch.bound = new RangeResult(false);
                  }

                  break;
                case COLLECTION:
                  @SuppressWarnings("unchecked")
                  List<Object[]> collection = (List) parameterValue.getCollectionValue();
                  ListValue<ObjectValue> list;
                  boolean hasRanges;
                  boolean hasNulls;

                  // Whether the collection holds ranges is decided by its first element only; an
                  // empty collection is treated as plain values.
                  list = new ListValue<ObjectValue>(collection.size());

                  hasRanges = collection.size() > 0 && collection.get(0) instanceof Object[];
                  // any range? (collection may be empty)

                  hasNulls = false;
                  // Plain values: nulls are only noted, dates become Timestamps, and Longs become
                  // Timestamps opposite a date-time column; the rest are wrapped as ObjectValues.
                  if (!hasRanges) {
                    for (Object element : collection) {
                      if (element == null) {

                        hasNulls = true;
                        continue;
                      } else if (element instanceof Date) {
                        element = new Timestamp(((Date) element).getTime());
                      } else if ((branch.getOpposite().columnDef != null) && branch.getOpposite().columnDef.isDateTime() && (element instanceof Long))
                        element = new Timestamp((Long) element);
                      list.add(ObjectValue.ofValue(element));
                    }

                    // Only two or more values force IN. With one or zero values the comparison
                    // keeps its own operator and compares against a list of that size.
                    if (list.size() > 1) {
                      branch.getComparison().setOperator(ComparisonCondition.ComparisonOperator.IN);
                    }

                    // A null in the collection splits the comparison: it becomes OR(comparison
                    // with the non-null list, same comparison with IS NULL). Example: [1, null, 2]
                    // gives OR(col IN (1, 2), col IS NULL). The result is cleared so the OR in
                    // bound replaces the comparison.
                    if (hasNulls) {
                      ComparisonCondition eq = branch.getComparison();
                      ComparisonCondition is = eq.duplicate();

                      if (branch.isReversed()) {
                        eq.setRight(list);
                        is.setRight(NullLiteral.getInstance());
                      } else {
                        eq.setLeft(list);
                        is.setLeft(NullLiteral.getInstance());
                      }

                      is.setOperator(ComparisonCondition.ComparisonOperator.IS);

                      CompoundCondition or = new CompoundCondition(CompoundCondition.BooleanOperator.OR);

                      or.add(eq).add(is);

                      branch.bound = new RangeResult(or);
                      result = null;
                    } else {
                      result = list;
                    }

                  } else {
                    // Range collection: each [start, end] pair becomes a range condition, and a
                    // null element becomes IS NULL on the opposite operand; any other element type
                    // throws.
                    CompoundCondition or;

                    or = new CompoundCondition(CompoundCondition.BooleanOperator.OR);

                    for (Object element : collection) {
                      if (!(element instanceof Object[])) {

                        if (element == null) {
                          // The IS NULL test always puts the opposite operand on the left and NULL
                          // on the right, whichever side the parameter was on.
                          or.add(new ComparisonCondition(ComparisonCondition.ComparisonOperator.IS, branch.getOpposite().getExpression(),
                              NullLiteral.getInstance()));
                          continue;
                        }

                        throw new ConnectionBusRuntimeException(
                            "Collection parameter '" + value.getParameterName() + "' doesn't contain correct collection range parameter.");
                      }

                      Object[] range = (Object[]) element;

                      if (range.length != 2) {
                        throw new ConnectionBusRuntimeException(
                            "Collection parameter '" + value.getParameterName() + "' doesn't contain correct collection range parameter.");
                      }

                      // Both ends of each pair are used, start inclusive and end exclusive, as for
                      // a single RANGE parameter.
                      ConditionExpression rangeBound = buildRange(branch, range[0], range[1]);

                      if (rangeBound == null) {
                        // invalid -> remove rule
                        break;
                      }

                      or.add(rangeBound);
                    }

                    if (or.getConditions().size() > 0) {
                      branch.bound = new RangeResult(or);
                    } else {
                      branch.bound = new RangeResult(false);
                    }

                  }

                  break;
                default:
                  break;
              }
            }
          }

          converted = true;
        } else if (branch.getOpposite().columnDef != null && branch.getOpposite().columnDef.getExpression() != null
            && branch.getOpposite().columnDef.getExpression() instanceof SelectColumn) {
          SelectColumn column = (SelectColumn) branch.getOpposite().columnDef.getExpression();

          if (column.getMetaPrimitive() != null) {
            switch (column.getMetaPrimitive().getType()) {
              // Dates, longs (epoch milliseconds) and date strings become Timestamp values; other
              // literal types leave the literal unchanged.
              case DateTime: {
                Timestamp timestamp = toTimestamp(copyLiteral((Literal) valueDef));

                if (timestamp != null) {
                  result = ObjectValue.ofValue(timestamp);
                }

              }

                break;
              // Strings follow Boolean.parseBoolean, so only "true" in any case gives true and "1"
              // gives false; long values above zero give true.
              case Boolean:
                if (valueDef instanceof StringLiteral) {
                  result = BooleanLiteral.of(Boolean.parseBoolean(((StringLiteral) valueDef).getValue()));
                } else if (valueDef instanceof LongValue) {
                  result = BooleanLiteral.of(((LongValue) valueDef).getValue() > 0L);
                }

                break;
              // Strings are converted for integer columns: an empty string becomes NULL, "42"
              // becomes a long, and "1.5" becomes a float. Non-literal-string values keep their
              // copied form.
              case AutoNumber:
              case Long:
              case Integer:
                result = copyLiteral((Literal) valueDef);

                if (result instanceof StringLiteral) {

                  logger.debug("The query compares an attribute of type long with a string. This string (" + valueDef.toString()
                      + ") will be converted to a long type.");

                  String stringValue = ((StringLiteral) result).getValue();

                  if (stringValue == null || stringValue.length() == 0) {
                    result = NullLiteral.getInstance();
                  } else if (NumberUtils.isNumber(stringValue)) {
                    // NumberUtils.isNumber also accepts decimals and exponents, which
                    // Long.parseLong rejects; such values, as "1.5", are compared as floating
                    // point numbers instead.
                    try {
                      result = new LongValue(Long.parseLong(stringValue));
                    } catch (NumberFormatException e) {
                      result = new FloatValue(Double.parseDouble(stringValue));
                    }

                  } else {
                    // A non-numeric string such as "abc" is passed on unchanged as a string value.
                    result = ObjectValue.ofValue(stringValue);
                  }

                }
                break;
              // As for integer columns, but every numeric string becomes a float, e.g. "1e3" gives
              // 1000.0.
              case Float:
              case Currency:
                result = copyLiteral((Literal) valueDef);

                if (result instanceof StringLiteral) {
                  if (logger.isDebugEnabled()) {
                    logger.debug("The query compares an attribute of type long with a string. This string (" + valueDef.toString()
                        + ") will be converted to a float type.");
                  }

                  String stringValue = ((StringLiteral) result).getValue();

                  if (stringValue == null || stringValue.length() == 0) {
                    result = NullLiteral.getInstance();
                  } else if (NumberUtils.isNumber(stringValue)) {
                    result = new FloatValue(Double.parseDouble(stringValue));

                  } else {
                    result = ObjectValue.ofValue(stringValue);
                  }
                }

                break;
              default:
                // Other column types use the generic literal mapping, which resolves tokens and
                // parameters.
                result = mapLiteral((Literal) valueDef, skipLiteralValues);
            }
          }
          converted = true;
        }
      }

      // Converted values adopt the unary sign of the written value; unconverted values go through
      // the general expression mapping instead.
      if (converted) {
        if (result != null && valueDef.getOperator() != null) {
          // adopt unary +/-operator if defined on top of value
          result.setOperator(valueDef.getOperator());
        }
      } else {
        result = mapExpression(branch.getComparison(), valueDef, skipLiteralValues);
      }

      // A null result leaves the written operand in place; range and collection cases rely on this
      // and carry their condition in bound instead.
      if (result != null)
        branch.setExpression(result);
    }
  }

  /**
   * Outcome of mapping a range or collection parameter. valid false makes mapComparison drop the
   * comparison; a non-null result is a condition that replaces it.
   */
  class RangeResult
  {
    boolean valid;
    private ConditionExpression result;

    public RangeResult(boolean valid)
    {
      this.valid = valid;
    }

    public RangeResult(ConditionExpression c)
    {
      this.result = c;
      this.valid = true;
    }

    public final ConditionExpression getResult()
    {
      return result;
    }
  }

  /**
   * Builds start <= col < end from the bounds, leaving out a side that is null or an open extreme
   * marker. Both sides present are joined with AND. Example: [null, 100] gives col < 100, and
   * [Long.MIN_VALUE, Long.MAX_VALUE] gives null, which callers treat as invalid.
   */
  private ConditionExpression buildRange(Branch branch, Object begin, Object end)
  {
    ComparisonCondition leftComparison = null, rightComparison = null;

    if (begin != null && isNotMinValue(begin)) {
      leftComparison = buildBound(branch, begin, ComparisonCondition.ComparisonOperator.GREATER_OR_EQUAL);
    }

    if (end != null && isNotMaxValue(end)) {
      rightComparison = buildBound(branch, end, ComparisonCondition.ComparisonOperator.LESS);
    }

    ConditionExpression condition = null;

    if (leftComparison != null) {
      if (rightComparison != null) {
        CompoundCondition compound = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
        compound.add(leftComparison);
        compound.add(rightComparison);
        condition = compound;
      } else {
        condition = leftComparison;
      }
    } else if (rightComparison != null) {
      condition = rightComparison;
    }

    return condition;
  }

  /**
   * Returns a duplicate of the comparison whose parameter operand carries the bound. Dates become
   * Timestamps, and Longs become Timestamps opposite a date-time column. The operator is replaced,
   * except when this side is a RANGEBEGIN or RANGEEND function, which keeps the written operator.
   * A function operand is unwrapped to its first argument, which must be an ObjectValue.
   */
  private ComparisonCondition buildBound(Branch branch, Object bound, ComparisonCondition.ComparisonOperator operator)
  {
    Object source = bound;

    if (source instanceof Date) {
      source = new Timestamp(((Date) source).getTime());
    } else if ((branch.getOpposite().columnDef != null) && branch.getOpposite().columnDef.isDateTime() && (source instanceof Long))
      source = new Timestamp((Long) source);

    ComparisonCondition binary = branch.getComparison().duplicate();

    if (!(branch.getExpression() instanceof FunctionExpression)) {
      binary.setOperator(operator);
    }

    ObjectValue value;

    // A reversed branch is the right operand, so the value is taken from and written to the right
    // side of the duplicate.
    if (branch.isReversed()) {

      if (binary.getRight() instanceof FunctionExpression) {
        value = (ObjectValue) ((FunctionExpression) binary.getRight()).expressionIterator().next();
        binary.setRight(value);
      } else {
        value = (ObjectValue) binary.getRight();
      }
    } else {

      if (binary.getLeft() instanceof FunctionExpression) {
        value = (ObjectValue) ((FunctionExpression) binary.getLeft()).expressionIterator().next();
        binary.setLeft(value);
      } else {
        value = (ObjectValue) binary.getLeft();
      }
    }

    value.setValue(source);

    return binary;
  }

  /**
   * Long.MIN_VALUE, negative infinity and a BigDecimal whose long value equals Long.MIN_VALUE
   * count as an open start. Other types, such as Integer.MIN_VALUE or a Date, are always real
   * bounds.
   */
  private boolean isNotMinValue(Object source)
  {
    if (source instanceof Long) {

      if (source.equals(Long.MIN_VALUE))
        return false;
    } else if (source instanceof Double) {

      if (source.equals(Double.NEGATIVE_INFINITY))
        return false;
    } else if (source instanceof BigDecimal) {
      if (((BigDecimal) source).longValue() == Long.MIN_VALUE)
        return false;
    }
    return true;
  }

  /**
   * Mirror of isNotMinValue for the end of a range: Long.MAX_VALUE, positive infinity or a
   * BigDecimal at Long.MAX_VALUE means no upper bound.
   */
  private boolean isNotMaxValue(Object source)
  {
    if (source instanceof Long) {
      if (source.equals(Long.MAX_VALUE))
        return false;
    } else if (source instanceof Double) {
      if (source.equals(Double.POSITIVE_INFINITY))
        return false;
    } else if (source instanceof BigDecimal) {
      if (((BigDecimal) source).longValue() == Long.MAX_VALUE)
        return false;
    }
    return true;
  }

  /**
   * Resolves value of literal in place. Parameters are replaced by corresponding values and value collections by collections of
   * identifiers; {@link IGetRequest} parameters are replaced by {@link SubQuery} objects. Other literals are converted to identifiers.
   *
   * @param branch
   *          - location / value tuple
   * @param literal
   *          - literal value
   * @return resolved value
   */
  private Expression resolveValue(Branch branch, Literal literal, boolean skipLiteralValues)
  {
    String literalObjectName = null;
    Expression result = literal;

    // Every list item must convert to an identifier, or toIdentifiers throws. The first item's
    // object type names the compared object. An empty list is returned as written.
    if (literal instanceof ListValue<?>) {

      List<IDravivoIdentifier> ids = toIdentifiers((ListValue<?>) literal);

      boolean first = true;

      if (ids.size() > 0) {
        ListValue<LongValue> list = new ListValue<LongValue>(ids.size());

        for (IDravivoIdentifier id : ids) {
          if (first) {
            literalObjectName = id.getObjectType();
            first = false;
          }

          list.add(new LongValue(id.toLong()));

        }

        result = list;
      }

    } else if (literal instanceof ObjectValue) {

      ObjectValue object = (ObjectValue) literal;

      // Without a parameter name the ObjectValue is kept as written and no object type is learned.
      if (object.getParameterName() != null) {

        ParameterValue parameterValue = accessContext.getQuery().findParameter(object.getParameterName());

        if (parameterValue == null) {

          // special mapping of IN with non-existent / empty parameters
          if (skipLiteralValues) {
            branch.bound = new RangeResult(false);
          } else {
            result = NullLiteral.getInstance();
          }
        } else if (parameterValue.getType().equals(ParameterType.COLLECTION)) {

          List<Object> collection = parameterValue.getCollectionValue();
          boolean hasNulls = false;

          ListValue<LongValue> ids = new ListValue<LongValue>(collection.size());
          List<Expression> queries = Lists.newArrayList();

          boolean first = true;

          for (Object parameter : collection) {

            if (parameter == null) {
              hasNulls = true;
            } else if (parameter instanceof AbstractGetRequest) {
              AbstractGetRequest request = (AbstractGetRequest) parameter;

              try {
                // Each nested request is mapped as a full subquery, with skipLiteralValues false,
                // so its own unknown parameters compare against NULL.
                QueryExpression nestedQuery = request.createRequest(context).getRequestData();
                SubQuery subQuery = new SubQuery(nestedQuery);
                Expression statement = mapExpression(branch.getComparison(), subQuery, false);
                queries.add(statement);

              } catch (ConnectionBusException cause) {
                throw new ConnectionBusRuntimeException(cause);
              }
            } else if (parameter instanceof IDravivoIdentifier) {

              if (first) {
                literalObjectName = ((IDravivoIdentifier) parameter).getObjectType();
                first = false;
              }

              IDravivoIdentifier id = (IDravivoIdentifier) parameter;
              ids.add(new LongValue(id.toLong()));

            } else {
              throw new ConnectionBusRuntimeException(
                  "Unknown ID parameter must be of type IDravivoIdentifier, not '" + parameter.getClass() + "'.");
            }

          }

          CompoundCondition compound = new CompoundCondition(CompoundCondition.BooleanOperator.OR);

          // The identifier list keeps the comparison's own operator; only the subquery branches
          // are switched to IN.
          if (ids.size() > 0) {

            ComparisonCondition condLiteral = branch.getComparison().duplicate();

            compound.add(condLiteral);

            if (branch.isReversed()) {

              condLiteral.setRight(ids);
            } else {
              condLiteral.setLeft(ids);
            }
          }

          // respect values of nested queries
          if (queries.size() > 0) {

            for (Expression query : queries) {
              ComparisonCondition condIn = branch.getComparison().duplicate();

              compound.add(condIn);

              if (branch.isReversed()) {

                condIn.setRight(query);
              } else {
                condIn.setLeft(query);
              }

              condIn.setOperator(ComparisonCondition.ComparisonOperator.IN);
            }

          }

          // A null in the collection matches "col IS NULL"; an empty collection matches no row:
          // "col = NULL". Either way the compound gets at least one branch.
          if (hasNulls || collection.isEmpty()) {
            ComparisonCondition condIs = branch.getComparison().duplicate();

            compound.add(condIs);

            if (branch.isReversed()) {

              condIs.setRight(NullLiteral.getInstance());
            } else {
              condIs.setLeft(NullLiteral.getInstance());
            }

            condIs.setOperator(hasNulls ? ComparisonCondition.ComparisonOperator.IS
                : ComparisonCondition.ComparisonOperator.EQUAL);
          }

          // The OR replaces the whole comparison through bound; clearing result leaves the operand
          // itself untouched.
          branch.bound = new RangeResult(compound);
          result = null;
        } else {

          Object parameter = parameterValue.getValue();

          // A single get request becomes an IN subquery on this side of the comparison.
          if (parameter instanceof IGetRequest) {
            AbstractGetRequest request = (AbstractGetRequest) parameter;

            try {
              QueryExpression nestedQuery = request.createRequest(context).getRequestData();
              SubQuery subQuery = new SubQuery(nestedQuery);
              result = mapExpression(branch.getComparison(), subQuery, false);
              branch.getComparison().setOperator(ComparisonCondition.ComparisonOperator.IN);

            } catch (ConnectionBusException cause) {
              throw new ConnectionBusRuntimeException(cause);
            }
          } else if (parameter != null) {
            // adopt literal object
            if (parameter instanceof IDravivoIdentifier) {
              IDravivoIdentifier id = (IDravivoIdentifier) parameter;
              literalObjectName = id.getObjectType();
              // The identifier is stored in its long form, and its object type is kept to bind the
              // query's source object below.
              object.setValue(id.toLong());
            } else {
              throw new ConnectionBusRuntimeException(
                  "Unknown ID parameter must be of type IDravivoIdentifier, not '" + parameter.getClass() + "'.");
            }
          } else {
            // special case for "reference = null"
            result = NullLiteral.getInstance();
          }
        }
      }

    } else if (literal instanceof NullLiteral) {
      // NULL is kept as is.
      result = literal;
    } else {
      IDravivoIdentifier identifier;

      // Any other literal, after token resolution, must convert to an identifier, or
      // toDravivoIdentifier throws, so the identifier is never null here.
      identifier = toDravivoIdentifier(copyLiteral(literal));
      literalObjectName = identifier.getObjectType();
      result = new LongValue(identifier.toLong());
    }

    // Once the object type is known, a from-clause entry still named "?" is renamed to it. Its
    // from-location moves from "?" to that name, and association owners on the opposite side are
    // bound. Renaming assumes a "?" from-location exists whenever the first from item is named
    // "?".
    if (literalObjectName != null) {

      // value's can determine the name of the from object
      SelectItemList selects = accessContext.getQuery().getFrom();

      if (selects.getItems().size() > 0) {
        ColumnSource reference = ((ColumnSource) selects.getItems().get(0));

        if (reference.getName().equals("?")) {

          reference.setName(literalObjectName);

          Map<String, CachedQuery> aliases = accessContext.getFromLocations();
          TableName alias = aliases.get("?").getPath();
          alias.setName(literalObjectName);
          aliases.remove("?");
          accessContext.addFromLocation(literalObjectName, alias);
        }
      }

      // The resolved column expression is preferred; the raw opposite operand is used when no
      // binding exists.
      PrimitiveBinding bind = branch.getOpposite().columnDef;

      if (bind != null && bind.getExpression() != null) {
        bindMetaObject(bind.getExpression(), literalObjectName);
      } else {
        Expression expression = branch.getOpposite().getExpression();

        if (expression != null) {
          bindMetaObject(expression, literalObjectName);
        }

      }

    }

    return result;
  }

  /**
   * Precondition: getMembers holds only AssociationReference objects. For each association without
   * an owner, the meta object of the literal's type becomes its owner when the association's
   * parent or child is a subclass of it; otherwise the owner stays unset.
   */
  @SuppressWarnings("unchecked")
  private void bindMetaObject(Expression expression, String literalObjectName)
  {

    // try to bind association to resolved objectName

    Set<?> associationRefs = expression.getMembers();

    if (associationRefs != null) {

      for (AssociationReference association : (Set<AssociationReference>) associationRefs) {

        if ((association.getAssociation() != null) && (association.getOwner() == null)) {
          IMetaObject object = MetaLookup.findMetaObject(core, literalObjectName);

          IMetaAssociation metaAssociation = association.getAssociation();
          if (core.isSubClassOf(metaAssociation.getParent(), object) || core.isSubClassOf(metaAssociation.getChild(), object)) {
            association.setOwner(object);
          }
        }

      }

    }
  }

  /**
   * Dispatches on the expression kind in a fixed order: ConditionExpression is tested only after
   * the expression-specific kinds, and Literal last. Unknown kinds are returned unchanged. The
   * result can be null, from a dropped condition or a skipped literal.
   */
  public Expression mapExpression(ComparisonCondition condition, Expression expression, boolean skipLiteralValues)
  {
    Expression result;

    if (expression instanceof SelectColumn) {
      result = mapColumn((SelectColumn) expression);
    } else if (expression instanceof AggregateExpression) {
      result = mapWrapper(condition, (AggregateExpression) expression);
    } else if (expression instanceof CompositeExpression) {
      result = mapExpressionList(condition, (CompositeExpression) expression, skipLiteralValues);
    } else if (expression instanceof FunctionExpression) {
      result = mapFunctionCall(condition, (FunctionExpression) expression, skipLiteralValues);
    } else if (expression instanceof CaseExpression) {
      result = mapCaseExpression(condition, (CaseExpression) expression);
    } else if (expression instanceof ConditionExpression) {
      result = mapCondition((ConditionExpression) expression, skipLiteralValues);
    } else if (expression instanceof SubQuery) {
      result = mapSubquery(condition, (SubQuery) expression);
    } else if (expression instanceof Literal) {
      result = mapLiteral((Literal) expression, skipLiteralValues);
    } else {
      result = expression;
    }

    return result;
  }

  /**
   * Replaces each element in place with its mapped form and removes elements that map to null. For
   * example, an argument naming an unknown parameter disappears when skipLiteralValues is set.
   */
  private void mapExpressions(ComparisonCondition condition, ListIterator<Expression> iterator, boolean skipLiteralValues)
  {
    while (iterator.hasNext()) {
      Expression result = mapExpression(condition, iterator.next(), skipLiteralValues);

      if (result != null) {
        iterator.set(result);
      } else {
        iterator.remove();
      }
    }
  }

  /**
   * Resolves the column with an inner join, registers the join under its table alias, sets root
   * and returns the resolved expression. Precondition: the path resolves to a binding.
   */
  private Expression mapColumn(SelectColumn column)
  {
    column.reparse(new LocationRef(accessContext.getCore()));

    PrimitiveBinding bind = ExpressionResolver.resolvePath(accessContext, column, JoinSpec.JoinType.INNER);
    JoinResolver joinManager;

    if (bind.getTableAlias() != null) {

      if (bind.getAccessContext() != null) {
        joinManager = bind.getAccessContext().getJoinResolver();
      } else {
        joinManager = accessContext.getJoinResolver();
      }

      joinManager.register(bind.getTableAlias(), bind.getJoin());
    }

    setRoot(bind.getJoin());
    return bind.getExpression();
  }

  /**
   * The aggregate's argument is mapped with skipLiteralValues false, so an unknown parameter there
   * becomes NULL instead of vanishing.
   */
  private AggregateExpression mapWrapper(ComparisonCondition condition, AggregateExpression wrapper)
  {
    // A wildcard argument (COUNT(*)) is no member to map, as in the select list.
    if (!(wrapper.getExpression() instanceof SelectColumn && "*".equals(((SelectColumn) wrapper.getExpression()).getLastColumn())))
      wrapper.setExpression(mapExpression(condition, wrapper.getExpression(), false));

    return wrapper;
  }

  private CompositeExpression mapExpressionList(ComparisonCondition condition, CompositeExpression object, boolean skipLiteralValues)
  {
    mapExpressions(condition, object.getExpressions().listIterator(), skipLiteralValues);

    return object;
  }

  /**
   * Arguments are mapped first. For DATEPART and DATEDIFF a fresh iterator then converts the first
   * argument, at that point often an ObjectValue holding a string, into a Timestamp.
   */
  private FunctionExpression mapFunctionCall(ComparisonCondition condition, FunctionExpression call, boolean skipLiteralValues)
  {
    mapExpressions(condition, call.expressionIterator(), skipLiteralValues);

    if (FunctionExpression.FunctionType.DATEPART.equals(call.getType())
        || FunctionExpression.FunctionType.DATEDIFF.equals(call.getType())) {
      convertDateLiterals(call.expressionIterator());
    }

    return call;
  }

  /**
   * Converts only the first argument. A long, a number or a numeric string is read as epoch
   * milliseconds, e.g. "86400000" is one day after the epoch. A non-numeric string makes
   * Long.parseLong throw NumberFormatException.
   */
  private void convertDateLiterals(ListIterator<Expression> iterator)
  {
    Expression valueExpression;
    long dateValue;
    Object value;

    if (iterator.hasNext()) {
      valueExpression = iterator.next();

      if (valueExpression instanceof LongValue) {
        iterator.set(ObjectValue.ofValue(new Timestamp(((LongValue) valueExpression).getValue())));
      } else if (valueExpression instanceof StringLiteral) {
        dateValue = Long.parseLong(((StringLiteral) valueExpression).getValue());
        iterator.set(ObjectValue.ofValue(new Timestamp(dateValue)));
      } else if (valueExpression instanceof ObjectValue) {
        value = ((ObjectValue) valueExpression).getValue();
        if (value instanceof Number) {
          dateValue = ((Number) value).longValue();
          iterator.set(ObjectValue.ofValue(new Timestamp(dateValue)));
        } else if (value instanceof String) {
          dateValue = Long.parseLong((String) value);
          iterator.set(ObjectValue.ofValue(new Timestamp(dateValue)));
        }
      }
    }
  }

  /**
   * Operand, WHEN, THEN and ELSE parts are mapped in place with skipLiteralValues false, so
   * unknown parameters become NULL rather than removing a part.
   */
  private CaseExpression mapCaseExpression(ComparisonCondition condition, CaseExpression expression)
  {
    CaseExpression.WhenClause clause;

    if (expression.getOperand() != null) {
      expression.setOperand(mapExpression(condition, expression.getOperand(), false));
    }

    for (Iterator<CaseExpression.WhenClause> iterator = expression.getWhenClauses().iterator(); iterator.hasNext();) {
      clause = iterator.next();
      clause.setWhen(mapExpression(condition, clause.getWhen(), false));
      clause.setThen(mapExpression(condition, clause.getThen(), false));
    }

    if (expression.getElseExpression() != null) {
      expression.setElseExpression(mapExpression(condition, expression.getElseExpression(), false));
    }

    return expression;
  }

  /**
   * Maps a nested query through its own QueryContext. The context shares this context, core, name
   * mapper and request, uses a raw result without association depth and does not retrieve all. If
   * the mapper returns no query, access is refused with SecurityRuntimeException. For a flagged
   * condition, the subquery's object ids are stored on the condition.
   */
  private SubQuery mapSubquery(ComparisonCondition condition, SubQuery expression)
  {
    QueryContext context;
    MappedQuery mappedQuery;
    QueryExpression raw = accessContext.getQuery();

    RetrievalSchemaImpl sc = new RetrievalSchemaImpl();
    sc.setAssociationDepth(-1);

    QueryExpression query = expression.getQuery();
    // retrieve with the same parameters as the outer query
    query.setParameters(raw.getParameters());

    context = new QueryContext(this.context, accessContext.getCore(), accessContext.getNameMapper(), accessContext.getRequest(), query);

    context.setSchema(sc);
    context.setResultType(ResultType.RAW);
    context.setMapping(accessContext);
    context.setRetrieveAll(false);

    // The subquery flag is copied from the outer query context rather than set to true.
    context.setSubQuery(accessContext.getQueryContext().isSubQuery());

    // The subquery's security setting follows isSecurityDisabled. Without a local override it falls back to
    // the options default.
    context.setSecurityDisabled(isSecurityDisabled());

    if (condition != null) {
      context.setMarked(condition.isFlag());
    }

    mappedQuery = QueryExpressionMapper.create(context);

    if (mappedQuery == null)
      throw new SecurityRuntimeException("No access rights for subquery [" + query + "]");
    expression.setQuery(mappedQuery.getMainQuery());

    // process alternative flag design
    if (condition != null && condition.isFlag()) {
      condition.setIds(mappedQuery.getObjectIds());
    }

    return expression;
  }

  /**
   * Returns a literal with tokens resolved. Strings become ObjectValues, and dates become
   * Timestamp values. A parameter reference takes the parameter's single value, with a Date as a
   * Timestamp. An unknown parameter yields null with skipLiteralValues, or NULL without it.
   */
  private Literal mapLiteral(Literal expression, boolean skipLiteralValues)
  {
    Literal result;

    result = copyLiteral(expression);

    if (result instanceof StringLiteral) {
      result = ObjectValue.ofValue(((StringLiteral) result).getValue());
    } else if (result instanceof DateLiteral) {
      Timestamp timestamp = toTimestamp(result);

      if (timestamp != null) {
        result = ObjectValue.ofValue(timestamp);
      }
    } else if (result instanceof ObjectValue) {

      ObjectValue object = (ObjectValue) result;

      if (object.getParameterName() != null) {

        ParameterValue parameterValue = accessContext.getQuery().findParameter(object.getParameterName());

        if (parameterValue == null) {
          // special mapping with non-existent parameters
          if (skipLiteralValues) {
            result = null;
          } else {
            result = NullLiteral.getInstance();
          }
        } else {
          // Only getValue is read here, whatever the parameter's type.
          Object source = parameterValue.getValue();

          if (source instanceof Date) {
            source = new Timestamp(((Date) source).getTime());
          }

          object.setValue(source);
        }

      } // else literal value defined in condition

    }

    if (result != null && expression.getOperator() != null) {
      // adopt unary +/-operator if defined on top of value
      result.setOperator(expression.getOperator());
    }
    return result;

  }

  /**
   * A list becomes a new ListValue with each item token-resolved. Any other literal goes through
   * resolveToken, which returns the same instance unless it is a string.
   */
  private Literal copyLiteral(Literal source)
  {
    Literal target;

    if (source instanceof ListValue<?>) {
      @SuppressWarnings("unchecked")
      ListValue<Literal> list = (ListValue<Literal>) source;
      ListValue<Literal> result;

      result = new ListValue<Literal>(list.size());

      for (Literal value : list.getItems()) {
        result.add(resolveToken(value));
      }

      target = result;
    } else {
      target = resolveToken(source);
    }

    return target;
  }

  /**
   * Returns null for literal types other than dates, longs and strings. A numeric string is read
   * as epoch milliseconds; other text is parsed in the session time zone, and text that cannot be
   * parsed throws. A string such as "1.5" passes NumberUtils.isNumber but makes Long.parseLong
   * throw NumberFormatException.
   */
  private Timestamp toTimestamp(Literal value)
  {
    Timestamp result = null;

    if (value instanceof DateLiteral) {
      result = new Timestamp(((DateLiteral) value).getDate().getTime());
    } else if (value instanceof LongValue) {
      result = new Timestamp(((LongValue) value).getValue());
    } else if (value instanceof StringLiteral) {
      String svalue = ((StringLiteral) value).getValue();

      if (NumberUtils.isNumber(svalue)) {
        long timestampAsLong = Long.parseLong(svalue);
        result = new Timestamp(timestampAsLong);
      } else {
        Date date = DataType.parseDate(svalue, TimeZoneUtil.getSessionTimeZone(context));

        if (date != null) {
          result = new Timestamp(date.getTime());
        } else {
          throw new ConnectionBusRuntimeException("The value '" + value + "' does not have a valid date time format.");
        }
      }
    }

    return result;
  }

  /**
   * The core's result picks the literal type: a Calendar becomes a date, an object becomes its
   * object id, and a String becomes a new string literal. Any other result, and every non-string
   * token, keeps the token unchanged.
   */
  private Literal resolveToken(Literal token)
  {
    Literal result;
    Object resolvedValue;

    // string literals may contain tokens which are resolved by the core
    if (token instanceof StringLiteral) {
      resolvedValue = core.resolveTokens(context, ((StringLiteral) token).getValue());

      if (resolvedValue instanceof Calendar) {
        Calendar calendar = (Calendar) resolvedValue;

        result = new DateLiteral(calendar);
      } else if (resolvedValue instanceof IDravivoObject) {
        IDravivoObject dravivoObject = (IDravivoObject) resolvedValue;
        result = new ObjectIdLiteral(dravivoObject.getId());
      } else if (resolvedValue instanceof String) {
        result = new StringLiteral((String) resolvedValue);
      } else {
        result = token;
      }

    } else {
      result = token;
    }

    return result;
  }

  /**
   * Fails on the first item that is not an identifier, so the result has exactly one identifier
   * per list item.
   */
  private List<IDravivoIdentifier> toIdentifiers(ListValue<?> value)
  {
    List<IDravivoIdentifier> result = new ArrayList<IDravivoIdentifier>(value.size());

    for (Literal expression : value) {

      IDravivoIdentifier identifier = toDravivoIdentifier(expression);

      if (identifier != null) {
        result.add(identifier);
      } else {
        throw new ConnectionBusRuntimeException("A valid identifier is expected. The value '" + expression + "' isn't a valid identifier.");
      }
    }

    return result;
  }

  /**
   * Strings may carry an "ID_" prefix or surrounding percent signs: "ID_42", "%42%" and "%42" all
   * reach the core as "42". A failure inside the core is rethrown as ConnectionBusRuntimeException
   * with the same message.
   */
  private IDravivoIdentifier toDravivoIdentifier(Literal expression)
  {
    IDravivoIdentifier result;
    try {
      if (expression instanceof ObjectIdLiteral) {
        result = ((ObjectIdLiteral) expression).getIdentifier();
      } else if (expression instanceof StringLiteral) {
        String stringId = ((StringLiteral) expression).getValue();

        if (stringId.startsWith("ID_")) {
          stringId = stringId.substring(3);
        } else if (stringId.startsWith("%")) {

          if (stringId.endsWith("%")) {
            stringId = stringId.substring(1, stringId.length() - 1);
          } else {
            stringId = stringId.substring(1);
          }
        }

        result = core.createDravivoIdentifier(stringId);
      } else if (expression instanceof LongValue) {
        long id = ((LongValue) expression).getValue();
        result = core.createDravivoIdentifier(id);
      } else {
        throw new ConnectionBusRuntimeException("A valid identifier is expected. The value '" + expression + "' isn't a valid identifier.");
      }
    } catch (CoreRuntimeException cause) {
      throw new ConnectionBusRuntimeException("A valid identifier is expected. The value '" + expression + "' isn't a valid identifier.", cause);
    }

    return result;
  }

  private void setRoot(Join join)
  {
    this.root = join;
  }

  /**
   * Join of the last column mapped, or null if none was resolved.
   */
  public Join getRoot()
  {
    return root;
  }

  /**
   * Pairs the left operand (first) with the right operand (second) of one comparison. Each branch
   * points to the other as opposite. Both write into the same ComparisonCondition object, so a
   * change through one branch is seen through the other.
   */
  class BranchPair
  {
    Branch first;
    Branch second;

    public BranchPair(ComparisonCondition comparison)
    {
      first = new Branch(comparison, false);
      second = new Branch(comparison, true);
      first.opposite = second;
      second.opposite = first;
    }

    public Branch getFirst()
    {
      return this.first;
    }

    public Branch getSecond()
    {
      return this.second;
    }
  }

  /**
   * View of one operand of a comparison, plus the mapping state the other side reads. reversed
   * selects the right operand. skipped tells the opposite value to resolve as identifiers.
   * converted means columnDef is final. bound holds any range or collection replacement.
   */
  class Branch
  {
    boolean reversed;
    ComparisonCondition comparison;
    Branch opposite;
    boolean skipped;
    boolean converted;
    PrimitiveBinding columnDef;
    RangeResult bound;

    public Branch(ComparisonCondition comparison, boolean reversed)
    {
      this.comparison = comparison;
      this.reversed = reversed;
    }

    Expression getExpression()
    {
      return !reversed ? comparison.getLeft() : comparison.getRight();
    }

    void setExpression(Expression expression)
    {
      if (!reversed)
        comparison.setLeft(expression);
      else
        comparison.setRight(expression);
    }

    Branch getOpposite()
    {
      return opposite;
    }

    ComparisonCondition getComparison()
    {
      return comparison;
    }

    public boolean isReversed()
    {
      return reversed;
    }

  }

  /**
   * When findCommonFilter finds one rule shared by every child, its condition is put in front. An
   * AND group gets it as its first child. Other groups are rebuilt as AND(rule, copy of the
   * group), e.g. OR(a, b) becomes AND(r, OR(a, b)). Otherwise the rules were already attached per
   * child.
   */
  public void applyCommonFilter(CompoundCondition result, Set<UUID> except)
  {
    AccessRule accessRule = findCommonFilter(result, except);

    if (accessRule != null && accessRule.getCondition() != null)

    {
      if (CompoundCondition.BooleanOperator.AND.equals(result.getBooleanOperator())) {
        result.getConditions().add(0, accessRule.getCondition());
      } else {

        CompoundCondition copy = new CompoundCondition(result.getBooleanOperator());

        for (ConditionExpression condition : result.getConditions()) {
          copy.add(condition);
        }

        result.getConditions().clear();

        result.setOperator(CompoundCondition.BooleanOperator.AND);
        result.add(accessRule.getCondition());
        result.add(copy);

      }

    }
  }

  /**
   * Builds one access rule per compound or comparison child, recursing into nested groups. The
   * rules are common when all are null, or all are non-null with equal id groups; the first rule
   * is then returned. Otherwise the children are rewritten by splitCommonFilters and null is
   * returned. Precondition: the group has at least one such child, or rules.get(0) throws.
   */
  private AccessRule findCommonFilter(final CompoundCondition group, Set<UUID> except)
  {
    AccessRule rule = null;
    boolean common;

    final List<AccessRule> rules = new ArrayList<AccessRule>();

    final ListIterator<ConditionExpression> iterator = group.getConditions().listIterator();

    while (iterator.hasNext()) {
      ConditionExpression condition = iterator.next();

      if (condition instanceof CompoundCondition) {
        rules.add(findCommonFilter((CompoundCondition) condition, except));
      } else if (condition instanceof ComparisonCondition) {
        rules.add(buildFilter((ComparisonCondition) condition, except));
      }
    }

    common = true;

    AccessRule firstRule = rules.get(0);

    if (rules.size() > 1) {

      for (int i = 1; i < rules.size(); ++i) {
        AccessRule otherRule = rules.get(i);

        if (firstRule == null ? otherRule != null
            : (otherRule == null || !ObjectUtils.equals(otherRule.getIdGroups(), firstRule.getIdGroups()))) {
          common = false;
          break;
        }
      }

    }

    if (common) {
      rule = firstRule;
    } else {
      splitCommonFilters(group, rules);
    }

    return rule;
  }

  /**
   * Each child is wrapped with its rule as AND(rule, child). Later children whose rules have equal
   * id groups are gathered with it first into one group of the same operator, and then removed.
   * Example: OR(a, b, c) whose rules ra, rb, ra2 have ra and ra2 equal becomes OR(AND(ra, OR(a,
   * c)), AND(rb, b)).
   */
  private void splitCommonFilters(final CompoundCondition compound, final List<AccessRule> rules)
  {
    final List<ConditionExpression> children = compound.getConditions();
    final Set<Integer> remove = new HashSet<Integer>();
    final int count = rules.size();

    AccessRule rule, other;
    CompoundCondition condition;

    if (count > 1) {

      for (int i = 0; i < count - 1; ++i) {
        rule = rules.get(i);

        condition = null;

        if (rule != null && rule.getCondition() != null) {

          for (int x = i + 1; x < count; ++x) {
            other = rules.get(x);

            if (other != null && ObjectUtils.equals(rule.getIdGroups(), other.getIdGroups())) {
              if (condition == null) {
                condition = new CompoundCondition(compound.getBooleanOperator());
                condition.add(children.get(i));
              }
              condition.add(children.get(x));
              remove.add(Integer.valueOf(x));
            }

          }

        }

        if (condition != null) {
          final ConditionExpression combined = rule.getCondition();
          final CompoundCondition and = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
          and.add(combined);
          and.add(condition);
          children.set(i, and);
        } else {

          final ConditionExpression combined = rule == null ? null : rule.getCondition();

          if (combined != null) {
            final CompoundCondition and = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
            and.add(combined);
            and.add(children.get(i));
            children.set(i, and);
          }

        }

      }
    }

    // The last child is outside the pairwise loop, so it gets its own rule here unless it was
    // gathered into an earlier group.
    final int i = count - 1;
    if (!remove.contains(Integer.valueOf(i))) {
      rule = rules.get(i);
      final ConditionExpression combined = rule == null ? null : rule.getCondition();

      if (combined != null) {
        final CompoundCondition and = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
        and.add(combined);
        and.add(children.get(i));
        children.set(i, and);
      }

    }

    // Children and rules are walked in step and removed through their iterators, so each index
    // keeps matching until the marked entries are gone.
    if (remove.size() > 0) {
      final Iterator<ConditionExpression> x = children.iterator();
      final Iterator<AccessRule> r = rules.iterator();

      for (int index = 0; index < count; ++index) {
        x.next();
        r.next();

        if (remove.contains(Integer.valueOf(index))) {
          x.remove();
          r.remove();
        }
      }

    }

  }

  /**
   * Each comparison is evaluated on its own; UUIDs in except are passed through to the evaluator.
   */
  private AccessRule buildFilter(ComparisonCondition comparison, Set<UUID> except)
  {
    return new AccessEvaluator(accessContext, false).evaluateRequestAccess(comparison, except);
  }

  public final boolean isSecurityDisabled()
  {

    return securityDisabled != null ? securityDisabled : accessContext.getQueryContext().securityDisabled;
  }

  /**
   * Once set, the override replaces the query context's setting for every later subquery mapped by
   * this instance.
   */
  public final void setSecurityDisabled(boolean securityDisabled)
  {
    this.securityDisabled = securityDisabled;
  }
}
