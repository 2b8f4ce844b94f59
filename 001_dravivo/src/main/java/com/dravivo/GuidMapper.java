/*
 * Scala function that turns a meta object into its model GUID; apply simply delegates to getGuid.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.UUID;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

public final class GuidMapper extends AbstractFunction1<IMetaObject, UUID>
        implements Serializable {
    public static final long serialVersionUID = 0L;

    public final UUID getGuid(IMetaObject metaObject) {
        return metaObject.getModelGUID();
    }

    public final UUID apply(IMetaObject v1) {
        return this.getGuid(v1);
    }
}
