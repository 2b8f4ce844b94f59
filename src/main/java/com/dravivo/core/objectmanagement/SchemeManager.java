/*
 * Contract for a component that builds DravivoObject instances from a type name or a data row,
 * answers subtype questions about object types named by string or by Short type id, and exposes
 * the persistent meta model of objects, primitives, associations and enumerations.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.action.Context;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface SchemeManager
{
    void initialize();

    DravivoObject getInstance(IContext context, String javaObjectType) throws CoreException;
    DravivoObject setAutoNumbersTokensAndTimeZone(DravivoObject dravivoObject, IContext context);

    /**
     * Builds a new object from a row, whereas addToInstance fills an existing object from a row.
     */
    DravivoObject getInstance(IContext context, IDataRow row) throws CoreException;
    void addToInstance(IContext context, DravivoObject mxObject, IDataRow row) throws CoreException;

    void retrieveAndSetObjectAccess(IContext context, DravivoObject mxObject);

    boolean isSubClassOf(String subClass, String superClass);
    /**
     * Same check as the string overload, but the supertype is given as a Short type id, the key
     * getObjectType resolves.
     */
    boolean isSubClassOf(String subClass, Short superClassTypeId);

    String getObjectType(Short typeId);
    /**
     * Only the supertype lookup declares CoreException; getSubNames does not.
     */
    List<String> getSuperNames(String objectType) throws CoreException;
    List<String> getSubNames(String objectType);

    // persistent meta model

    IMetaObject getMetaObject(String objectType);
    IMetaPrimitive getMetaPrimitive(String primitive);

    /**
     * Wildcard element type, so callers must cast each element.
     */
    Iterable<?> getMetaObjects();
    Iterable<?> getMetaAssociations();

    IMetaAssociation getMetaAssociation(String association);
    
    IMetaEnumeration getEnumeration(String enumeration);

    Iterable<IDravivoObject> getAllDravivoObjects();
    void registerEntityIdentifiers(Map<UUID, Short> map);
}
