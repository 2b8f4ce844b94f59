/*
 * Read-only language descriptor backed by a language object. The constructor reads the object's
 * Code with a system context, then looks that code up in the project's language models to set the
 * right-to-left flag. Both values are captured once, so later changes to the object are not
 * reflected here.
 */
package com.dravivo.core.session;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.model.texts.ModelLanguage;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public class Language
  implements ILanguage
{
  private final IDravivoObject languageObject;
  private final String code;
  private final boolean rightToLeft;
  
  public Language(LocalComponent component, IDravivoObject languageObject)
  {
    this.languageObject = languageObject;
    this.code = ((String)this.languageObject.getValue(component.core().createSystemContext(), "Code"));
    
    ModelLanguage ml = (ModelLanguage)component.projectStore().getLanguages().get(this.code);
    this.rightToLeft = ml.getRightToLeft();
  }
  
  @Override
  public IDravivoObject getDravivoObject()
  {
    return this.languageObject;
  }
  
  @Override
  public String getCode()
  {
    return this.code;
  }
  
  @Override
  public boolean isRightToLeft()
  {
    return this.rightToLeft;
  }
}
