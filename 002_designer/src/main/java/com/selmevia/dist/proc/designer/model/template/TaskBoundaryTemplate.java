/*
 * Abstract Template subtype whose only member is a constructor deferring to the superclass.
 */
package com.selmevia.dist.proc.designer.model.template;

import com.selmevia.dist.proc.designer.model.Template;

public abstract class TaskBoundaryTemplate extends Template
{
   public TaskBoundaryTemplate()
   {
      super();
   }
}
