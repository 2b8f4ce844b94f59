package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Meta information on an entity: its attributes, its associations, its generalizations, its
 * validation rules, its access rules and its indices.
 */
public interface IMetaObject {

	/**
	 * @return the full name of the entity (e.g. "System.User")
	 */
	public String getName();

	/**
	 * @return the name of the module the entity belongs to
	 */
	public String getModuleName();

	/**
	 * @return the id of the entity
	 */
	public short getId();

	/**
	 * @return the model guid of the entity
	 */
	public UUID getModelGUID();

	/**
	 * @return the component whose model holds the entity
	 */
	public LocalComponent getComponent();

	/**
	 * @return whether objects of the entity are stored in the database
	 */
	public Boolean isPersistable();

	/**
	 * @return whether the entity is System.User or a specialization of it
	 */
	public boolean isUser();

	/**
	 * @return whether the entity is System.FileDocument or a specialization of it
	 */
	public boolean isFileDocument();

	/**
	 * @return all attributes, including the inherited ones
	 */
	public Collection<? extends IMetaPrimitive> getMetaPrimitives();

	/**
	 * @return the attribute with the given name, including the inherited ones
	 */
	public IMetaPrimitive getMetaPrimitive(String name);

	/**
	 * @return the attributes declared by this entity itself
	 */
	public Collection<? extends IMetaPrimitive> getDeclaredMetaPrimitives();

	/**
	 * @return the attribute with the given name, declared by this entity itself
	 */
	public IMetaPrimitive getDeclaredMetaPrimitive(String name);

	/**
	 * @return the attributes declared by this entity itself that are not virtual
	 */
	public Collection<? extends IMetaPrimitive> getNonVirtualDeclaredMetaPrimitives();

	/**
	 * @return the associations of which this entity is the child, declared by this entity itself
	 */
	public Collection<? extends IMetaAssociation> getDeclaredMetaAssociationsChild();

	/**
	 * @return the named association of which this entity is the child, declared by this entity itself
	 */
	public IMetaAssociation getDeclaredMetaAssociationChild(String name);

	/**
	 * @return the associations of which this entity is the parent, declared by this entity itself
	 */
	public Collection<? extends IMetaAssociation> getDeclaredMetaAssociationsParent();

	/**
	 * @return the named association of which this entity is the parent, declared by this entity itself
	 */
	public IMetaAssociation getDeclaredMetaAssociationParent(String name);

	/**
	 * @return the associations of which this entity is the child, including the inherited ones
	 */
	public Collection<? extends IMetaAssociation> getMetaAssociationsChild();

	/**
	 * @return the named association of which this entity is the child, including the inherited ones
	 */
	public IMetaAssociation getMetaAssociationChild(String name);

	/**
	 * @return the associations of which this entity is the parent, including the inherited ones
	 */
	public Collection<? extends IMetaAssociation> getMetaAssociationsParent();

	/**
	 * @return the named association of which this entity is the parent, including the inherited ones
	 */
	public IMetaAssociation getMetaAssociationParent(String name);

	/**
	 * @return the name of the direct generalization, or null
	 */
	public String getSuperName();

	/**
	 * @return the direct generalization, or null
	 */
	public IMetaObject getSuperObject();

	/**
	 * @return all generalizations of this entity
	 */
	public List<? extends IMetaObject> getSuperObjects();

	/**
	 * @return all specializations of this entity
	 */
	public List<? extends IMetaObject> getSubObjects();

	/**
	 * @return whether this entity is a specialization of the given entity
	 */
	public boolean isSubClassOf(IMetaObject superObject);

	/**
	 * @return whether the entity has the System.changedBy association
	 */
	public boolean hasChangedByAttr();

	/**
	 * @return whether the entity has the System.changedDate attribute
	 */
	public boolean hasChangedDateAttr();

	/**
	 * @return whether the entity has the System.createdDate attribute
	 */
	public boolean hasCreatedDateAttr();

	/**
	 * @return whether the entity has the System.owner association
	 */
	public boolean hasOwnerAttr();

	/**
	 * @return the validation rules of this entity
	 */
	public List<? extends IDataValidation> getDataValidations();

	/**
	 * @return the validation rules on the named member
	 */
	public List<? extends IDataValidation> getDataValidationsByMember(String memberName);

	/**
	 * @return the access rules of this entity
	 */
	public List<? extends IMetaObjectAccess> getMetaObjectAccesses();

	/**
	 * @return the access rules without an XPath constraint that apply to the given context
	 */
	public List<? extends IMetaObjectAccess> getMetaObjectAccessesWithoutXPath(IContext context);

	/**
	 * @return the access rules with an XPath constraint that apply to the given context
	 */
	public List<? extends IMetaObjectAccess> getMetaObjectAccessesWithXPath(IContext context);

	/**
	 * @return the indices of this entity
	 */
	public List<? extends IMetaObjectIndex> getIndices();

	/**
	 * @return whether the given context may read the meta data of this entity
	 */
	public boolean hasMetaDataAccess(IContext context);
}
