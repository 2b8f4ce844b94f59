/*
 * Static helpers behind the Changer trait, each taking the Changer as self. init sets the logger.
 * changeMember parses a string into one member and turns number parse failures into field
 * messages. setSystemAttributes stamps the changed-by and changed-date attributes. validateObject
 * revalidates the changed members plus those whose validations reference them. Validation errors
 * are gathered in a shared DataValidationInfo instead of being thrown, so a caller collects every
 * field error in one pass.
 */
package com.dravivo.core.action.user;

import com.dravivo.LogNodes;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.core.objectmanagement.DataValidationUtil;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.core.objectmanagement.DravivoObjectMember;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Date;
import java.util.Map;

import scala.Function1;
import scala.Predef$;
import scala.Serializable;
import scala.collection.JavaConversions$;
import scala.collection.JavaConverters$;
import scala.collection.MapLike;
import scala.collection.TraversableOnce;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.Buffer;
import scala.collection.mutable.Buffer$;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

public abstract class ChangerImpl {
    /**
     * Virtual members are only logged and left alone. Otherwise the string is parsed once for the
     * comparison and written only when it differs from the current value or the object is new. A
     * bad number surfaces as a NumberFormatException for changeMember to handle.
     */
    private static void setMemberValue(final Changer self, IContext context, IMetaObject metaObject, DravivoObject mxObject, String memberName, String newValue, DataValidationInfo dvInfo)
    {
        DravivoObjectMember<?> om = mxObject.getMember(context, memberName);
        if( om.isVirtual() ){
            self.logger().error(new StringOps(Predef$.MODULE$.augmentString("Value can not be set for attribute '%s' of object '%s' as it is virtual")).format(Predef$.MODULE$.genericWrapArray(new Object[]{memberName, metaObject.getName()})));
        } else {
            Object parsedValue = om.getValueFromString(newValue);
            if( isDifferentValue(self, context, om, parsedValue) || mxObject.isNew() )
                om.parseValueFromString(context, newValue, false);
        }
    }

    /**
     * Compares against the value read through the sudo context. A null parsed value counts as
     * different only when the current value is non-null; otherwise equals decides.
     */
    private static boolean isDifferentValue(final Changer self, IContext context, IDravivoObjectMember<?> om, Object parsedValue ){
        if(parsedValue == null){
            return (om.getValue(context.getSudoContext()) != null);
        }
        return !parsedValue.equals( om.getValue( context.getSudoContext() ) );
    }

    /**
     * An unknown type fails require with IllegalArgumentException, using
     * ChangeMemberRequireMessage's text.
     */
    public static void changeMember(
        Changer self,
        IContext context,
        DravivoObject mxObject,
        String name,
        String newValue,
        DataValidationInfo dvInfo
    ) {
        IMetaObject metaObject = self.getComponent().core().getMetaObject(mxObject.getType());
        Predef$.MODULE$.require(metaObject != null, new ChangeMemberRequireMessage());
        
        try {
	        	ChangerImpl.setMemberValue(self, context, metaObject, mxObject, name, newValue, dvInfo);
        } catch (NumberFormatException nfe) {
        	IMetaPrimitive mp = metaObject.getMetaPrimitive(name);
            if(mp == null)
        	    throw nfe;
            dvInfo.addErrorField(
        	    name,
        	    getValidationMessage(self, context, newValue, mp.getType())
        	);
        } catch(SecurityRuntimeException e) {
        	// The actor text is either "system session" or "user " followed by the session user's
        	// name.
        	String actor = context.getSession().isSystemSession() ? "system session" : "user " + context.getSession().getUser().getName();
        	String errorMessage = new StringOps(Predef$.MODULE$.augmentString("Changing member '%s' of '%s' by %s failed for security reasons: %s")).format(Predef$.MODULE$.genericWrapArray(new Object[] {
        			name, metaObject.getName(), actor, e.getMessage()
            }));
        	throw new DravivoRuntimeException(errorMessage, e);
        }
    }
    
    /**
     * Picks a key by primitive type, maps it through the model's system text key mapping and
     * returns the translation for the context. Types not listed keep the empty key, and a key
     * missing from the mapping makes MissingKeyFallback throw.
     */
    private static String getValidationMessage(final Changer self, IContext context, String value, IMetaPrimitive.PrimitiveType pt){
        String messageKey = "";
        if( IMetaPrimitive.PrimitiveType.Currency.equals( pt ) ){
            messageKey = "dravivo.platform.invalid_currency";
        }
        else if( IMetaPrimitive.PrimitiveType.DateTime.equals( pt ) ){
            messageKey = "dravivo.platform.invalid_date";
        }
        else if( IMetaPrimitive.PrimitiveType.Float.equals( pt ) ){
            messageKey = "dravivo.platform.invalid_float";
        }
        else if( IMetaPrimitive.PrimitiveType.Integer.equals( pt ) ){
        	messageKey = messageKeyForInteger(self, value);
        }
        else if( IMetaPrimitive.PrimitiveType.Long.equals( pt ) ){
            messageKey = "dravivo.platform.invalid_integer";
        }

        // A final copy is needed because the local class captures it while messageKey is
        // reassigned below.
        final String userMessageKey = messageKey;

        // Passed as the default to getOrElse, so it runs only when the key is absent, and its
        // exception escapes this method.
        class MissingKeyFallback extends AbstractFunction0<Nothing$> implements Serializable {
          public static final long serialVersionUID = 0L;

          public final Nothing$ fail() {
            throw new DravivoRuntimeException(new StringOps(Predef$.MODULE$.augmentString("Could not find 18n key \'%s\' in system text library")).format(Predef$.MODULE$.genericWrapArray(new Object[] { userMessageKey })));
          }

          @Override
          public final Nothing$ apply() {
            return fail();
          }

        }

        Map systemTextKeys = self.getComponent().runtime().getModelProjectStore().getSystemTextKeyMapping();
        messageKey = (String)((MapLike)JavaConverters$.MODULE$.mapAsScalaMapConverter(systemTextKeys).asScala())
                .getOrElse(userMessageKey, new MissingKeyFallback());
        return self.getComponent().core().getInternationalizedString(context, messageKey);
    }

	/**
	 * Example: "3000000000" parses as a long above Integer.MAX_VALUE and gives integer_above_max.
	 * "-3000000000" gives integer_below_min. "12a" fails toLong, and an in-range value also ends
	 * up here; both give invalid_integer.
	 */
	private static String messageKeyForInteger(final Changer self, String value) {
		try{
            long l = new StringOps(Predef$.MODULE$.augmentString(value)).toLong();
            if(l > Integer.MAX_VALUE)
                return "dravivo.platform.integer_above_max";
            else if(l < Integer.MIN_VALUE)
                return "dravivo.platform.integer_below_min";
            else
            	return "dravivo.platform.invalid_integer";
        }
        catch(NumberFormatException e) {
            return "dravivo.platform.invalid_integer";
        }
	}

    public static void init(Changer self) {
    	// Stores the CHANGER log node as the Changer's logger. This must run before any helper
    	// logs through self.logger().
    	self.com$dravivo$core$action$user$Changer$_setter_$logger_$eq(self.getComponent().core().getLogger(LogNodes.CHANGER));
	}

    /**
     * Changed-by is written only for non-system sessions, using the id of the session user's
     * object. Changed-date gets the current time whenever the attribute exists. Both writes use
     * the sudo context.
     */
    public static void setSystemAttributes(Changer self, IContext context, DravivoObject mxObject)
    {
        try {
            if (mxObject.hasChangedByAttribute() && !context.getSession().isSystemSession())
                mxObject.setChangedBy(context.getSudoContext(), context.getSession().getUser().getDravivoObject().getId());

            if (mxObject.hasChangedDateAttribute())
                mxObject.setChangedDate(context.getSudoContext(), new java.util.Date());
        } catch (Throwable e) {
            // Any throwable, checked ones included, leaves unwrapped, because rethrow throws
            // before this throw is reached.
            throw rethrow(e);
        }
    }
    
    /**
     * The mapper yields at most one dependent name per validation. The results are flattened into
     * a set and unioned with the changed names, so duplicates collapse. Example: if Price changed
     * and a two-attribute validation on Total references Price, the set is {Price, Total}.
     */
    public static void validateObject(Changer self, IContext context, Set changedMemberNames, DravivoObject mxObject, DataValidationInfo dvInfo) {
        IContext sudoContext = context.getSudoContext();
        Set membersToCheck = (Set) ((TraversableOnce)((Buffer)JavaConversions$.MODULE$
            .asScalaBuffer(self.getComponent().core().getMetaObject(mxObject.getType()).getDataValidations())
            .map(new ChangedMemberValidationMapper(self, changedMemberNames), Buffer$.MODULE$.canBuildFrom()))
            .flatten((Function1) Predef$.MODULE$.conforms()))
            .toSet()
            .$plus$plus(changedMemberNames);

        membersToCheck.foreach(new ValidateMemberConsumer(self, sudoContext, mxObject, dvInfo));
    }    
    
    /**
     * A DataValidationRuntimeException is recorded under the member name with its message; any
     * other exception propagates.
     */
    public final static void validateMember(final Changer self,
        DravivoObjectMember<?> mom, IContext sudoContext, DravivoObject mxObject,
        DataValidationInfo dvInfo
    ) {
        try {
            DataValidationUtil dvUtil = new DataValidationUtil(self.getComponent());
            Object value = mom.getValue(sudoContext);
            dvUtil.validateObjectMember(sudoContext, mxObject, mom, value);
        } catch (DataValidationRuntimeException e) {
            dvInfo.addErrorField(mom.getName(), e.getMessage());
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The call site infers T as an unchecked type, and the cast is unchecked at run time, so
        // the original throwable is thrown as it is.
        throw (T) thrown;
    }

}
