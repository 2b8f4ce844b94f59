/*
 * Chooses the role names to act with. When the project's security level equals CHECKNOTHING, it
 * returns every user role name in the project model; otherwise it returns a new set of the desired
 * roles, with duplicates merged. One instance is created in the static initializer and published
 * through MODULE$.
 */
package com.dravivo.util.roles;

import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.modelstorage.ProjectModelStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RolesUtil$ {
   public static RolesUtil$ MODULE$;

   static {
      new RolesUtil$();
   }

   public Set<String> getActualRoles(ProjectModelStore projectModel, List<String> desiredRole) {
      ModelSecurityLevel level = projectModel.getSecurity().getSecurityLevel();
      ModelSecurityLevel checkNothing = ModelSecurityLevel.CHECKNOTHING;
      return (Set<String>)(((level == null) ? checkNothing == null : level.equals(checkNothing))?projectModel.getUserRoles().keySet():new HashSet(desiredRole));
   }

   private RolesUtil$() {
      MODULE$ = this;
   }
}
