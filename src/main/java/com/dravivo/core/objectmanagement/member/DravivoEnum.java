/*
 * A String member limited to the identifiers of a meta enumeration. When the member is built,
 * generateOptions copies the enumeration's identifiers into options, keeping their order. setValue
 * checks values against that copy: null, empty or unknown values are stored as null instead of
 * raising an error. isValid checks the enumeration itself rather than options.
 */
package com.dravivo.core.objectmanagement.member;

import com.google.common.collect.Maps;
import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Map;

public class DravivoEnum extends DravivoObjectMemberImpl<String> implements IDravivoObjectMember<String> {

	private static final long serialVersionUID = -7808353050461540057L;
	/**
	 * Maps each identifier to its caption key. It is a copy made at construction, so setValue
	 * keeps checking that copy even if the enumeration's values change later.
	 */
	private final Map<String, String> options;
	private final IMetaEnumeration enumeration;

	public DravivoEnum(String name, IMetaEnumeration enumeration) {
		this(name, false, null, enumeration);	
	}

	public DravivoEnum(String name,  boolean virtual, String defaultValuesAsString, IMetaEnumeration enumeration) {
		super(name, virtual, defaultValuesAsString);
		this.enumeration = enumeration;
		this.options = generateOptions(enumeration);
	}
	
	public DravivoEnum(IMetaPrimitive metaPrimitive) {
		super(metaPrimitive);
		this.enumeration = metaPrimitive.getEnumeration();
		this.options = generateOptions(metaPrimitive.getEnumeration());
	}
	
	/**
	 * If an identifier appears twice, the LinkedHashMap keeps its first position but takes the
	 * caption key of the last one.
	 */
	private static Map<String, String> generateOptions(IMetaEnumeration enumeration) {
		Map<String,String> options = Maps.newLinkedHashMap();
		for (IMetaEnumValue val : enumeration.getEnumValues().values())
			options.put(val.getIdentifier(), val.getI18NCaptionKey());
		return options;
	}

	@Override
	public void setValue(IContext context, String newValue, boolean skipValidation) {
		if (newValue == null || newValue.isEmpty())
			super.setValue(context, null, skipValidation);
		else{
			// With identifiers "Red" and "Blue", setValue("Green") or setValue("red") stores null
			// and silently clears the current value, because the key lookup is case-sensitive.
			if (!options.containsKey(newValue))
				super.setValue(context, null, skipValidation);
			else
				super.setValue(context, newValue, skipValidation);
		}
	}

	public IMetaEnumeration getEnumeration() {
		return enumeration;
	}

	/**
	 * Ignores context and gives a boxed Boolean. It checks the enumeration's current keys, so it
	 * can disagree with setValue's copy in options.
	 */
	public Boolean isValid(IContext context, String enumValue) {
		return enumeration.getEnumValues().containsKey(enumValue);
	}

	@Override
	public String getValueFromString(String stringValue) {
		if (stringValue == null || stringValue.isEmpty())
			return null;
		
		// Text is returned without checking it against options, so an initial value can be an
		// identifier that setValue would turn into null.
		return stringValue;
	}

	@Override
	public void parseInitialValueFromString(String defaultValueAsString) {
		setInitialValue(getValueFromString(defaultValueAsString));
	}

}
