package com.dravivo.core.session

import com.dravivo.modelstorage.ProjectModelStore

private[session] object UserUtil {
  import scala.collection.JavaConverters._

  def isAdmin(user: User, projectModelStore: ProjectModelStore): Boolean = {
    // a user is an admin if any of its roles is a system administrator role in the project
    val projectUserRoles = projectModelStore.getUserRoles.asScala
    // Role names absent from the project model count as non-admin, so a user without roles is
    // never admin.
    user.getUserRoleNames.asScala.exists(userRoleName =>
      projectUserRoles.get(userRoleName).exists(_.getIsSystemAdministrator))
  }
}
