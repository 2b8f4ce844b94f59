/*
 * getModule returns the element when it is a ModelModule, null when there is no container, and
 * otherwise asks the container recursively. $init$ does nothing.
 */
package com.dravivo.modelstorage;

import com.dravivo.model.projects.ModelModule;

public abstract class ModelElement$class
{
   public static ModelModule getModule( final ModelElement $this)
  {
    return $this instanceof ModelModule ?
                (ModelModule)$this :
                ((( $this.getContainer()) == null) ?
                   null :
                    $this.getContainer().getModule());
  }
  
   public static void $init$( final ModelElement $this)
  {
  }
}
