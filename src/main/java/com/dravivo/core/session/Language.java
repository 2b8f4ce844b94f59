/*
 * Wraps a language object and keeps its code and right-to-left flag, both read once at
 * construction and fixed afterwards.
 */
package com.dravivo.core.session;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.model.texts.ModelLanguage;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public class Language implements ILanguage
{
	private final IDravivoObject languageObject;
	private final String code;
	private final boolean rightToLeft;
	
	public Language(LocalComponent component, IDravivoObject languageObject)
	{
		this.languageObject = languageObject;
		// Reads the Code attribute with a system context, so the caller's permissions do not
		// affect the lookup.
		this.code = (String)this.languageObject.getValue(component.core().createSystemContext(), "Code");
		// The project store must contain a language model for this code, since its right-to-left
		// flag is read without a null check.
		ModelLanguage models = component.projectStore().getLanguages().get(code);
		this.rightToLeft = models.getIsRightToLeft();
	}

	public IDravivoObject getDravivoObject() {
		return languageObject;
	}
	
	@Override
	public String getCode(){
		return code;
	}
	
	public boolean isRightToLeft(){
		return rightToLeft;
	}
	
}
