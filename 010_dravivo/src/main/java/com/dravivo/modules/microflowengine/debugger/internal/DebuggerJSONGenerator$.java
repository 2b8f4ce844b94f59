/*
 * Turns microflow debugger state into org.json objects. createEventObject wraps an Event, and for
 * a paused microflow it calls createPausedMicroflowObject, which summarises each scope variable
 * through createVariables. Objects inside variables carry only id, entity and state;
 * createDravivoObject adds their members on request, converting each one through the member-object
 * method into a type tag plus a value. Dates on either path go through addDateTimeProperties,
 * which writes a UTC value from one shared formatter together with a session-zone time. The single
 * instance is stored in MODULE$ by the private constructor, which the static initializer calls,
 * and the instance initializer builds the shared formatter before that constructor body runs.
 */
package com.dravivo.modules.microflowengine.debugger.internal;

import com.dravivo.IdentifierCarrier;
import com.dravivo.MicroflowCall;
import com.dravivo.core.objectmanagement.member.DravivoAutoNumber;
import com.dravivo.core.objectmanagement.member.DravivoBinary;
import com.dravivo.core.objectmanagement.member.DravivoBoolean;
import com.dravivo.core.objectmanagement.member.DravivoCurrency;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.core.objectmanagement.member.DravivoFloat;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.core.objectmanagement.member.DravivoInteger;
import com.dravivo.core.objectmanagement.member.DravivoLong;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.core.objectmanagement.member.DravivoString;
import com.dravivo.modules.microflowengine.debugger.DebuggerConstants$;
import com.dravivo.modules.microflowengine.debugger.PausedMicroflow;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import scala.MatchError;
import scala.Tuple2;
import scala.collection.JavaConversions$;
import scala.runtime.AbstractFunction1;

public final class DebuggerJSONGenerator$ {

    /**
     * Stays null until the static initializer has run the constructor, which assigns it; every
     * other class reaches this generator through it.
     */
    public static DebuggerJSONGenerator$ MODULE$ = null;

    static {
        new DebuggerJSONGenerator$();
    }
    
    private SimpleDateFormat sdf() {
        return sdf;
    }
    private final SimpleDateFormat sdf;

    {
        // Shared UTC formatter used for the "value" of every date; SimpleDateFormat is not
        // thread-safe, so formatting through this one instance is synchronized on it.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // With the zone fixed to UTC and no zone in the pattern, "value" strings carry no offset
        // and must be read as UTC.
        sdf().setTimeZone(TimeZoneUtil.getUTCTimeZone());
    }
    
    /**
     * Paused events are matched by type, while stop and takeover are matched by reference to their
     * singleton instances, so those two match only if just one instance of each exists. Any other
     * Event raises scala.MatchError.
     */
    public  JSONObject createEventObject(Event event) {
        final JSONObject JSONObject = new JSONObject();

        Event current = event;
        if (current instanceof PausedMicroflowEvent) {
            PausedMicroflow pausedMicroflow = ((PausedMicroflowEvent) current).pausedMicroflow();
            // The paused case writes its tag under EVENT_TYPE and nests the microflow under DATA;
            // the other two cases write only a TYPE key.
            JSONObject.put(DebuggerConstants$.MODULE$.EVENT_TYPE(), DebuggerConstants$.MODULE$.PAUSED_MICROFLOW());
            JSONObject.put(DebuggerConstants$.MODULE$.DATA(), createPausedMicroflowObject(pausedMicroflow));
        } else if (StopDebuggingEvent$.MODULE$ == current) {
            JSONObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.STOP_DEBUGGING());
        } else if (SessionTakeoverEvent$.MODULE$ == current) {
            JSONObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.SESSION_TAKEOVER());
        } else {
            throw new MatchError(event);
        }
        return JSONObject;
    }
      
    /**
     * Builds the fixed fields from the paused microflow and passes its context down so that dates
     * in variables can be shown in the session zone.
     */
    public  JSONObject createPausedMicroflowObject(PausedMicroflow microflow) {
        JSONObject jsonObject = new JSONObject()
            .put(DebuggerConstants$.MODULE$.DEBUG_ID(), microflow.debugId())
            .put("microflow_id", microflow.microflowId())
            .put(DebuggerConstants$.MODULE$.MICROFLOW_NAME(), microflow.microflowName())
            .put(DebuggerConstants$.MODULE$.OBJECT_ID(), microflow.objectId())
            .put("object_name", microflow.objectName())
            .put("variables", createVariables(microflow.scopeVariables(), microflow.context()));

        JSONObject metaInfo = microflow.metaInfo();
        // Iterations appear only when both keys are present; for example, CURRENT_ITERATION 3 and
        // TOTAL_ITERATION 10 give ITERATIONS {CURRENT 3, TOTAL 10}, while CURRENT_ITERATION alone
        // adds nothing. getInt throws a JSONException if a value cannot be read as an int.
        if(metaInfo.has(MicroflowCall.CURRENT_ITERATION) && metaInfo.has(MicroflowCall.TOTAL_ITERATION)) 
            jsonObject.put(DebuggerConstants$.MODULE$.ITERATIONS(), new JSONObject()
                        .put(DebuggerConstants$.MODULE$.CURRENT(), metaInfo.getInt(MicroflowCall.CURRENT_ITERATION))
                        .put(DebuggerConstants$.MODULE$.TOTAL(), metaInfo.getInt(MicroflowCall.TOTAL_ITERATION)));
        return jsonObject;
    }
    
    /**
     * Each variable becomes an entry keyed by its name; objects report only id, entity and state
     * and lists only their size, so member values must be fetched separately through
     * createDravivoObject.
     */
    private JSONObject createVariables(final Map<String, Object> variables, final IContext context) {
    	final JSONObject variablesObject = new JSONObject();
        // Runs over a Scala view of the Java map, so entries follow the map's own iteration order.
        // The JSONObject the function returns is discarded.
        JavaConversions$.MODULE$.mapAsScalaMap(variables).foreach(new AbstractFunction1<Tuple2<String,Object>,JSONObject>(){
			@Override
			public JSONObject apply(Tuple2<String, Object> item) {
                final JSONObject object = new JSONObject();
                Object variableValue = item._2();
                // Null has to be caught here because the primitive converter has no null branch
                // and would fail on value.getClass().
                if (variableValue == null) {
                    object.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.NULL());
                } else if (variableValue instanceof IDravivoObject) {
                    IDravivoObject mxObj = (IDravivoObject) variableValue;
                    object.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.OBJECT());
                    com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$addMxObjectProperties(mxObj, object);
                } else if (variableValue instanceof java.util.List<?>) {
                    object.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.LIST())
                            .put(DebuggerConstants$.MODULE$.SIZE(), ((java.util.List<?>) variableValue).size());
                } else {
                    // Any value of another type must be one of the primitive kinds. Otherwise a
                    // DravivoRuntimeException ends the whole variables object.
                    com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$addPrimitiveTypeAndValue(object, variableValue, context);
                }
                return variablesObject.put((String) item._1(), object);
            }
        });
        return variablesObject;
    }
    
    /**
     * Expects a non-null value. Integer and Long keep separate tags, Dates receive both a UTC
     * value and a session time, and enum-like IdentifierCarrier values write their enumeration
     * name with the identifier as the value.
     */
    public void com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$addPrimitiveTypeAndValue(JSONObject jsonObject, Object value, IContext context) {
        if (value instanceof String) {
            jsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.STRING())
                    .put(DebuggerConstants$.MODULE$.VALUE(), (String) value);
        } else if (value instanceof Integer) {
            jsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.INTEGER())
                    .put(DebuggerConstants$.MODULE$.VALUE(), (Integer) value);

        } else if (value instanceof Long) {
            jsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.LONG())
                    .put(DebuggerConstants$.MODULE$.VALUE(), (Long) value);

        } else if (value instanceof Double) {
            jsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.DOUBLE())
                    .put(DebuggerConstants$.MODULE$.VALUE(), (Double) value);
        } else if (value instanceof Boolean) {
            jsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.BOOLEAN())
                    .put(DebuggerConstants$.MODULE$.VALUE(), (Boolean) value);
        } else if(value instanceof Date) {
            jsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.DATE_TIME());
            addDateTimeProperties((Date) value, jsonObject, context);
        } else if (value instanceof IdentifierCarrier) {
            IdentifierCarrier enumeration = (IdentifierCarrier) value;
            jsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.ENUM())
                    .put(DebuggerConstants$.MODULE$.ENUMERATION_NAME(), enumeration.getEnumeration().getName())
                    .put(DebuggerConstants$.MODULE$.VALUE(), enumeration.getIdentifier());
        } else {
            // Types not listed above, such as Float, end up here.
            throw new DravivoRuntimeException("Unknown variable type: " + value.getClass());
        }
    }

    /**
     * For a null object, VALUE is set to the NULL tag and nothing else is written; context is then
     * never used. Otherwise id, entity and state are always written, and members only when
     * addMembers is true.
     */
    public  JSONObject createDravivoObject(IDravivoObject mxObj, IContext context, boolean addMembers) {
        JSONObject final_jsonObject = new JSONObject();

        
        if (mxObj == null) {
            final_jsonObject.put(DebuggerConstants$.MODULE$.VALUE(), DebuggerConstants$.MODULE$.NULL());
        } else {
            com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$addMxObjectProperties(mxObj, final_jsonObject);
            if(addMembers) {
                // Members are listed and read through the sudo context taken from context, so
                // context must be non-null whenever addMembers is true.
                final IContext sudoContext = context.getSudoContext();
                final JSONObject membersToJson = new JSONObject();
                // Each member becomes an entry keyed by its member name.
                JavaConversions$.MODULE$.asScalaSet(mxObj.getMembers(sudoContext).entrySet()).foreach(new AbstractFunction1<java.util.Map.Entry<java.lang.String, IDravivoObjectMember<?>>,JSONObject>(){
                    public JSONObject apply(java.util.Map.Entry<java.lang.String, IDravivoObjectMember<?>> item) {
                        return membersToJson.put(item.getKey(), com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$createMemberObject(item.getValue(), sudoContext));
                    }
                });
                final_jsonObject.put("members", membersToJson);
            }
            
            
        }

        return final_jsonObject;
    }
    
    public void com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$addMxObjectProperties(IDravivoObject mxObj, JSONObject jsonObj) {
        // The id is written as its long form, next to the entity type name and the object state.
        jsonObj.put(DebuggerConstants$.MODULE$.ID(), mxObj.getId().toLong())
                .put(DebuggerConstants$.MODULE$.ENTITY(), mxObj.getType())
                .put(DebuggerConstants$.MODULE$.STATE(), mxObj.getState());
    }

    /**
     * Every member gets a TYPE tag. Binary members never get a value. Currency, date-time, enum,
     * float, hash string, integer, long and string members omit VALUE when their value is null. A
     * member type not listed here throws DebuggerException.
     */
    public JSONObject com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$createMemberObject(IDravivoObjectMember<?> member, IContext context) {
        JSONObject json = new JSONObject();

        if (member instanceof DravivoObjectReference) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.REFERENCE());
            // A null reference makes createIdObject return null, and org.json's put with a null
            // value removes the key, so the entry is left with TYPE only.
            json.put(DebuggerConstants$.MODULE$.VALUE(), com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$createIdObject(((DravivoObjectReference) member).getValue(context)));
        } else if (member instanceof DravivoObjectReferenceSet) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.REFERENCE_SET());
            final JSONArray idArray = new JSONArray();
            json.put(DebuggerConstants$.MODULE$.VALUE(), idArray);
            final DravivoObjectReferenceSet refSet  = (DravivoObjectReferenceSet) member;
            // Ids are appended in the order the reference set's list returns them.
            JavaConversions$.MODULE$.asScalaBuffer(refSet.getValue(context)).foreach(new AbstractFunction1<IDravivoIdentifier,JSONArray>(){
               public JSONArray apply(IDravivoIdentifier id) {
                 return idArray.put(com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$createIdObject(id));
                }
            });
        } else if (member instanceof DravivoAutoNumber) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.AUTO_NUMBER())
                    .put(DebuggerConstants$.MODULE$.VALUE(), (Long) member.getValue(context));
        } else if (member instanceof DravivoBinary) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.BINARY());
        } else if (member instanceof DravivoBoolean) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.BOOLEAN())
                    .put(DebuggerConstants$.MODULE$.VALUE(), (Boolean) member.getValue(context));
        } else if (member instanceof DravivoCurrency) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.CURRENCY());
            Object value = member.getValue(context);
            if (value == null) {
            } else {
                // The value is cast to Double, so a stored value of another class throws
                // ClassCastException.
                double num = (Double) value;
                json.put(DebuggerConstants$.MODULE$.VALUE(), num);
            }
        } else if (member instanceof DravivoDateTime) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.DATE_TIME());
            DravivoDateTime member_DT = (DravivoDateTime) member;
            Date date = member_DT.getValue(context);
            if (date != null) {
                addDateTimeProperties(date, json, context);

            }
        } else if (member instanceof DravivoEnum) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.ENUM());
            DravivoEnum enumeration = (DravivoEnum) member;
            // The enumeration name is written even when no value is set.
            json.put(DebuggerConstants$.MODULE$.ENUMERATION_NAME(), enumeration.getEnumeration().getName());

            String value = enumeration.getValue(context);
            if (value == null) {
            } else {
                json.put(DebuggerConstants$.MODULE$.VALUE(), value);
            }
        } else if (member instanceof DravivoFloat) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.DOUBLE());
            Object value = member.getValue(context);
            if (value == null) {
            } else {
                double num = (Double) value;
                json.put(DebuggerConstants$.MODULE$.VALUE(), num);
            }
        } else if (member instanceof DravivoHashString) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.HASH_STRING());
            Object value = member.getValue(context);
            if (value == null) {
            } else {
                String str = (String) value;
                json.put(DebuggerConstants$.MODULE$.VALUE(), str);
            }
        } else if (member instanceof DravivoInteger) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.INTEGER());
            Object value = member.getValue(context);
            if (value == null) {
            } else {
                Integer num = (Integer) value;
                json.put(DebuggerConstants$.MODULE$.VALUE(), num);
            }
        } else if (member instanceof DravivoLong) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.LONG());
            Object value = member.getValue(context);
            if (value == null) {
            } else {
                Long num = (Long) value;
                json.put(DebuggerConstants$.MODULE$.VALUE(), num);
            }
        } else if (member instanceof DravivoString) {
            json.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.STRING());
            Object value = member.getValue(context);
            if (value == null) {
            } else {
                String str = (String) value;
                json.put(DebuggerConstants$.MODULE$.VALUE(), str);
            }
        } else {
            throw new DebuggerException("Unknown DravivoObjectMember type: " + member.getClass());
        }
        return json;
    }

    /**
     * A date at 12:00 UTC, for a session zone at +0200, gives value "yyyy-MM-dd 12:00:00.000" and
     * session time "... 14:00:00.000 +0200". The session formatter is created on each call, so it
     * needs no lock.
     */
    private void addDateTimeProperties(Date date, JSONObject jsonObj, IContext context) {
        final SimpleDateFormat sdf_session = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        sdf_session.setTimeZone(TimeZoneUtil.getSessionTimeZone(context));
        String utcValue;
        // The lock covers only the shared UTC formatter.
        synchronized (sdf()) {
            utcValue = sdf().format(date);
        }
        jsonObj.put(DebuggerConstants$.MODULE$.VALUE(), utcValue)
                .put(DebuggerConstants$.MODULE$.SESSION_TIME(), sdf_session.format(date));
    }
   

    /**
     * Returns null for a null id, which callers store as a missing value; otherwise it writes the
     * id as a long with its object type.
     */
    public JSONObject com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$createIdObject(IDravivoIdentifier id) {
        if (id == null) {
            return null;
        } else {
            return new JSONObject().put(DebuggerConstants$.MODULE$.MXOBJECT_ID(), id.toLong())
                    .put(DebuggerConstants$.MODULE$.TYPE(), id.getObjectType());
        }
    }

    /**
     * Runs once from the static initializer and publishes this instance through MODULE$.
     */
    private DebuggerJSONGenerator$() {
        MODULE$ = this;
    }
}
