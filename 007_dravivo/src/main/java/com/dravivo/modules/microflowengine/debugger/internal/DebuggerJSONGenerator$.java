/*
 * Builds org.json objects that describe microflow debugger state: debugger events, a paused
 * microflow with its scope variables and loop counters, object snapshots and typed member values.
 * createEventObject picks the JSON shape by event kind and, for a paused microflow, delegates to
 * createPausedMicroflowObject, which serializes the scope variables through createVariables.
 * Object snapshots come from createDravivoObject, and individual members from createMemberObject;
 * both reuse addMxObjectProperties, createIdObject and addDateTimeProperties for shared pieces.
 * All date values pass through addDateTimeProperties, which shares one UTC formatter across calls
 * behind a lock. The single instance is stored in MODULE$ by the private constructor, which the
 * static initializer runs.
 */
package com.dravivo.modules.microflowengine.debugger.internal;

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
import com.dravivo.IterationMetaInfo;
import com.dravivo.modules.microflowengine.debugger.DebuggerConstants$;
import com.dravivo.modules.microflowengine.debugger.PausedMicroflow;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import scala.MatchError;
import scala.collection.JavaConversions$;
import scala.runtime.BoxedUnit;

public final class DebuggerJSONGenerator$ {
   /**
    * Singleton instance; the private constructor assigns it, so it is set once class
    * initialization has run the static block.
    */
   public static DebuggerJSONGenerator$ MODULE$;
   /**
    * Shared formatter fixed to UTC with no zone field in its pattern; SimpleDateFormat keeps
    * mutable state while formatting, so every use of it is wrapped in a synchronized block.
    */
   private final SimpleDateFormat sdf;

   static {
      new DebuggerJSONGenerator$();
   }

   private SimpleDateFormat sdf() {
      return this.sdf;
   }

   /**
    * Paused-microflow events write the EVENT_TYPE key plus a DATA object; the stop and takeover
    * events write only a TYPE key with no data. Any event that matches none of the three cases
    * raises MatchError.
    */
   public JSONObject createEventObject(Event event) {
      JSONObject result = new JSONObject();
      if(event instanceof PausedMicroflowEvent) {
         PausedMicroflow pausedMicroflow = ((PausedMicroflowEvent)event).pausedMicroflow();
         result.put(DebuggerConstants$.MODULE$.EVENT_TYPE(), DebuggerConstants$.MODULE$.PAUSED_MICROFLOW());
         return result.put(DebuggerConstants$.MODULE$.DATA(), this.createPausedMicroflowObject(pausedMicroflow));
      } else {
         StopDebuggingEvent$ stopDebugging = StopDebuggingEvent$.MODULE$;
         // When the singleton reference is null, only a null event matches here; otherwise equals
         // decides. With both singletons present, a null event fails both checks and reaches the
         // MatchError.
         if(stopDebugging == null) {
            if(event == null) {
               return result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.STOP_DEBUGGING());
            }
         } else if(stopDebugging.equals(event)) {
            return result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.STOP_DEBUGGING());
         }

         SessionTakeoverEvent$ sessionTakeover = SessionTakeoverEvent$.MODULE$;
         if(sessionTakeover == null) {
            if(event == null) {
               return result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.SESSION_TAKEOVER());
            }
         } else if(sessionTakeover.equals(event)) {
            return result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.SESSION_TAKEOVER());
         }

         throw new MatchError(event);
      }
   }

   public JSONObject createPausedMicroflowObject(PausedMicroflow pausedMicroflow) {
      // Chains the fixed fields, some keyed by constants and some by literal names, and serializes
      // the scope variables with the paused microflow's own context.
      JSONObject result = (new JSONObject()).put(DebuggerConstants$.MODULE$.DEBUG_ID(), pausedMicroflow.debugId()).put("microflow_id", pausedMicroflow.microflowId()).put(DebuggerConstants$.MODULE$.MICROFLOW_NAME(), pausedMicroflow.microflowName()).put(DebuggerConstants$.MODULE$.OBJECT_ID(), pausedMicroflow.objectId()).put("object_name", pausedMicroflow.objectName()).put("variables", this.createVariables(pausedMicroflow.scopeVariables(), pausedMicroflow.context()));
      JSONObject metaInfo = pausedMicroflow.metaInfo();
      // Loop counters are added only when both meta-info keys exist. For example, an iteration
      // value of 3 and an iterations value of 10 give an ITERATIONS object with CURRENT 3 and
      // TOTAL 10. getInt throws a JSONException if either value is not numeric.
      if(metaInfo.has(IterationMetaInfo.ITERATION_VARIABLE) && metaInfo.has(IterationMetaInfo.ITERATIONS_VARIABLE)) {
         result.put(DebuggerConstants$.MODULE$.ITERATIONS(), (new JSONObject()).put(DebuggerConstants$.MODULE$.CURRENT(), metaInfo.getInt(IterationMetaInfo.ITERATION_VARIABLE)).put(DebuggerConstants$.MODULE$.TOTAL(), metaInfo.getInt(IterationMetaInfo.ITERATIONS_VARIABLE)));
      } else {
         // No loop information, so the result is left without ITERATIONS.
         BoxedUnit unit = BoxedUnit.UNIT;
      }

      return result;
   }

   private JSONObject createVariables(Map<String, Object> scopeVariables, IContext context) {
      JSONObject variables = new JSONObject();
      // Each map entry is passed to the closure, which is built around the context and the
      // variables object that this method returns.
      JavaConversions$.MODULE$.mapAsScalaMap(scopeVariables).foreach(new DebuggerJSONGeneratorAnonfunCreateVariablesClosure(context, variables));
      return variables;
   }

   /**
    * The type checks run in a fixed order, and each branch writes TYPE and then the value. Dates
    * write DATE_TIME and defer both value strings to addDateTimeProperties. Enum values write the
    * enumeration's name and the identifier. Any other class raises DravivoRuntimeException with
    * its class name. A null rawValue fails every instanceof check, so the call rawValue.getClass()
    * throws a NullPointerException instead.
    */
   public void com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$addPrimitiveTypeAndValue(JSONObject someJsonObject, Object rawValue, IContext c) {
      if(rawValue instanceof String) {
         someJsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.STRING()).put(DebuggerConstants$.MODULE$.VALUE(), (String)rawValue);
      } else if(rawValue instanceof Integer) {
         someJsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.INTEGER()).put(DebuggerConstants$.MODULE$.VALUE(), (Integer)rawValue);
      } else if(rawValue instanceof Long) {
         someJsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.LONG()).put(DebuggerConstants$.MODULE$.VALUE(), (Long)rawValue);
      } else if(rawValue instanceof Double) {
         someJsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.DOUBLE()).put(DebuggerConstants$.MODULE$.VALUE(), (Double)rawValue);
      } else if(rawValue instanceof Boolean) {
         someJsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.BOOLEAN()).put(DebuggerConstants$.MODULE$.VALUE(), (Boolean)rawValue);
      } else if(rawValue instanceof Date) {
         someJsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.DATE_TIME());
         this.addDateTimeProperties((Date)rawValue, someJsonObject, c);
      } else {
         if(!(rawValue instanceof IMetaEnumValue)) {
            throw new DravivoRuntimeException((new StringBuilder()).append("Unknown variable type: ").append(rawValue.getClass()).toString());
         }

         IMetaEnumValue enumValue = (IMetaEnumValue)rawValue;
         someJsonObject.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.ENUM()).put(DebuggerConstants$.MODULE$.ENUMERATION_NAME(), enumValue.getEnumeration().getName()).put(DebuggerConstants$.MODULE$.VALUE(), enumValue.getIdentifier());
      }

   }

   /**
    * A null object yields only VALUE set to the NULL constant. Otherwise the result gets the id,
    * entity and state. When details is true, it also gets a members object built from every member
    * entry.
    */
   public JSONObject createDravivoObject(IDravivoObject obj, IContext c, boolean details) {
      JSONObject result = new JSONObject();
      if(obj == null) {
         return result.put(DebuggerConstants$.MODULE$.VALUE(), DebuggerConstants$.MODULE$.NULL());
      } else {
         this.com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$addMxObjectProperties(obj, result);
         if(details) {
            // Members are listed, and the closure is built, with the sudo context derived from c
            // rather than with c itself.
            IContext sudoContext = c.getSudoContext();
            JSONObject members = new JSONObject();
            JavaConversions$.MODULE$.asScalaSet(obj.getMembers(sudoContext).entrySet()).foreach(new DebuggerJSONGeneratorAnonfunCreateDravivoObjectClosure(sudoContext, members));
            result.put("members", members);
            return result;
         } else {
            BoxedUnit unit = BoxedUnit.UNIT;
            return result;
         }
      }
   }

   public void com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$addMxObjectProperties(IDravivoObject obj, JSONObject result) {
      // The identifier is written as its long value, beside the entity type name and the object
      // state.
      result.put(DebuggerConstants$.MODULE$.ID(), obj.getId().toLong()).put(DebuggerConstants$.MODULE$.ENTITY(), obj.getType()).put(DebuggerConstants$.MODULE$.STATE(), obj.getState());
   }

   /**
    * Dispatches on the member's concrete class and writes TYPE before VALUE in every branch. Most
    * branches omit VALUE when the member's value is null, so a client sees a typed entry without a
    * value. An unmatched class raises DebuggerException.
    */
   public JSONObject com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$createMemberObject(IDravivoObjectMember<?> member, IContext c) {
      JSONObject result = new JSONObject();
      if(member instanceof DravivoObjectReference) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.REFERENCE());
         IDravivoIdentifier id = ((DravivoObjectReference)member).getValue(c);
         // createIdObject returns null for a null reference, and org.json's put with a null value
         // removes the key, so an empty reference ends up without VALUE.
         result.put(DebuggerConstants$.MODULE$.VALUE(), this.com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$createIdObject(id));
      } else if(member instanceof DravivoObjectReferenceSet) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.REFERENCE_SET());
         JSONArray idArray = new JSONArray();
         result.put(DebuggerConstants$.MODULE$.VALUE(), idArray);
         // The array is placed in the result before it is filled, and the closure adds each
         // identifier from the list to that same array.
         JavaConversions$.MODULE$.asScalaBuffer((List)((DravivoObjectReferenceSet)member).getValue(c)).foreach(new DebuggerJSONGeneratorAnonfunComDravivoModulesMicroflowengineDebuggerInternalDebuggerJSONGeneratorCreateMemberObjectClosure(idArray));
         BoxedUnit unit = BoxedUnit.UNIT;
      } else if(member instanceof DravivoAutoNumber) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.AUTO_NUMBER());
         // The autonumber value is cast to Long without a null check, unlike the currency, float
         // and integer branches.
         result.put(DebuggerConstants$.MODULE$.VALUE(), (Long)member.getValue(c));
      } else if(member instanceof DravivoBinary) {
         // Only the type is reported; the binary contents are never read.
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.BINARY());
      } else if(member instanceof DravivoBoolean) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.BOOLEAN());
         result.put(DebuggerConstants$.MODULE$.VALUE(), (Boolean)member.getValue(c));
      } else if(member instanceof DravivoCurrency) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.CURRENCY());
         Object value = member.getValue(c);
         if(value == null) {
            BoxedUnit unit = BoxedUnit.UNIT;
         } else {
            result.put(DebuggerConstants$.MODULE$.VALUE(), (Double)value);
         }
      } else if(member instanceof DravivoDateTime) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.DATE_TIME());
         // A null date leaves only TYPE, because addDateTimeProperties is skipped.
         Date date = ((DravivoDateTime)member).getValue(c);
         if(date != null) {
            this.addDateTimeProperties(date, result, c);
         }

         BoxedUnit unit = BoxedUnit.UNIT;
      } else if(member instanceof DravivoEnum) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.ENUM());
         DravivoEnum enu = (DravivoEnum)member;
         // The enumeration name is written even when the member has no value selected.
         result.put(DebuggerConstants$.MODULE$.ENUMERATION_NAME(), enu.getEnumeration().getName());
         String val = enu.getValue(c);
         if(val == null) {
            BoxedUnit unit = BoxedUnit.UNIT;
         } else {
            result.put(DebuggerConstants$.MODULE$.VALUE(), val);
         }
      } else if(member instanceof DravivoFloat) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.DOUBLE());
         Object value = member.getValue(c);
         if(value == null) {
            BoxedUnit unit = BoxedUnit.UNIT;
         } else {
            result.put(DebuggerConstants$.MODULE$.VALUE(), (Double)value);
         }
      } else if(member instanceof DravivoHashString) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.HASH_STRING());
         Object value = member.getValue(c);
         if(value == null) {
            BoxedUnit unit = BoxedUnit.UNIT;
         } else {
            result.put(DebuggerConstants$.MODULE$.VALUE(), (String)value);
         }
      } else if(member instanceof DravivoInteger) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.INTEGER());
         Object value = member.getValue(c);
         if(value == null) {
            BoxedUnit unit = BoxedUnit.UNIT;
         } else {
            result.put(DebuggerConstants$.MODULE$.VALUE(), (Integer)value);
         }
      } else if(member instanceof DravivoLong) {
         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.LONG());
         Object value = member.getValue(c);
         if(value == null) {
            BoxedUnit unit = BoxedUnit.UNIT;
         } else {
            result.put(DebuggerConstants$.MODULE$.VALUE(), (Long)value);
         }
      } else {
         // DravivoString is the last accepted member type; any other member class raises
         // DebuggerException.
         if(!(member instanceof DravivoString)) {
            throw new DebuggerException((new StringBuilder()).append("Unknown DravivoObjectMember type: ").append(member.getClass()).toString());
         }

         result.put(DebuggerConstants$.MODULE$.TYPE(), DebuggerConstants$.MODULE$.STRING());
         Object v = member.getValue(c);
         if(v == null) {
            BoxedUnit unit = BoxedUnit.UNIT;
         } else {
            result.put(DebuggerConstants$.MODULE$.VALUE(), (String)v);
         }
      }

      return result;
   }

   // Puts the UTC value and the value in the session's time zone.
   private void addDateTimeProperties(Date date, JSONObject result, IContext c) {
      // A new formatter is built on every call, because its time zone depends on the session in c;
      // being local, it needs no lock. For example, an instant of 12:00:00.000 UTC in a UTC+2
      // session gives VALUE ending "12:00:00.000" and SESSION_TIME ending "14:00:00.000 +0200".
      SimpleDateFormat sdfUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
      sdfUser.setTimeZone(TimeZoneUtil.getSessionTimeZone(c));
      String utcValue;
      // The shared UTC formatter is locked on itself, so concurrent debugger sessions do not
      // corrupt each other's output.
      synchronized(this.sdf()) {
         utcValue = this.sdf().format(date);
      }
      result.put(DebuggerConstants$.MODULE$.VALUE(), utcValue).put(DebuggerConstants$.MODULE$.SESSION_TIME(), sdfUser.format(date));
   }

   public JSONObject com$dravivo$modules$microflowengine$debugger$internal$DebuggerJSONGenerator$$createIdObject(IDravivoIdentifier id) {
      // A null identifier gives null rather than an empty object. Otherwise the result holds the
      // id's long value under MXOBJECT_ID and its object type under TYPE.
      return id == null?null:(new JSONObject()).put(DebuggerConstants$.MODULE$.MXOBJECT_ID(), id.toLong()).put(DebuggerConstants$.MODULE$.TYPE(), id.getObjectType());
   }

   private DebuggerJSONGenerator$() {
      // MODULE$ is assigned before the formatter is created, so during construction the singleton
      // is briefly visible with sdf still unset.
      MODULE$ = this;
      this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      // Pinning the shared formatter to UTC makes VALUE independent of the server's default time
      // zone.
      this.sdf().setTimeZone(TimeZoneUtil.getUTCTimeZone());
   }
}
