/*
 * Implements the scheme manager queries on top of a Scheme and a connection bus that a subclass
 * supplies; the subclass also decides read, write and delete rights from object access rules.
 * Objects are not built from scratch: a per-type template stored in the scheme is cloned, either
 * fresh for creation or filled from a connection bus data row, recursing into nested rows for
 * references. Access is set in two layers, delete rights on the object and read and write rights
 * per member. The rights come from the row's access list, from the model, or from a rights-only
 * database request when XPath constraints apply. Meta object, super-name and sub-name lookups
 * throw on unknown input instead of returning null.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.conf.Tokens;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.core.connectionbus.data.DataRow;
import com.dravivo.core.connectionbus.data.DataTable;
import com.dravivo.core.connectionbus.requests.types.GetRequest;
import com.dravivo.core.connectionbus.requests.types.IdentifierGetRequest;
import com.dravivo.core.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import scala.collection.JavaConverters;

/**
 * Meta model manager that holds the meta model of the current application and
 * can access it through its public API's This is an abstract class, so the
 * corresponding implementation needs to extend this class
 * 
 */
abstract class SchemeManagerImplBase implements SchemeManager {

	protected abstract ProjectModelStore getProjectModelStore();

	protected abstract ILogManager getLogManager();

	/**
	 * A log node is fetched on each call; this class uses "Core" for permission warnings and
	 * "SchemeManager" for loading and clone errors.
	 */
	protected ILogNode getLogger(final String node) {
		return getLogManager().getLogNode(node);
	}

	protected abstract ConnectionBus getConnectionBus();

	/**
	 * Source of every meta model lookup in this class; its entity-id lookups find nothing until
	 * registerEntityIdentifiers has been called on it.
	 */
	protected abstract Scheme getScheme();

	/**
	 * Decides member rights for an object built from a row. Example: member "Name" on a row whose
	 * specific table is "Shop.Customer" is looked up as "Name", then as "Shop.Customer.Name".
	 */
	private void initializeSecurity(final IContext context, final DataRow row,
			final DravivoObjectMember<?> member) {
		String columnName = member.getName();
		if (!row.getSchema().hasColumn(columnName))
			columnName = row.getSpecificTableName() + '.' + columnName;

		// Virtual members and members without a column take rights from the row's object access
		// list. Members backed by a column take the per-column rights the row carries, and for a
		// system session these are skipped entirely.
		if (member.isVirtual() || !row.getSchema().hasColumn(columnName)) {
			setMemberAccess(context, member, row.getMetaObjectAccessList());
		} else {
			if (!context.getSession().isSystemSession()) {
				member.setReadAccess(context, row.hasReadAccess(row.getColumnIndex(columnName)));
				member.setWriteAccess(context, row.hasWriteAccess(row.getColumnIndex(columnName)));
			}
		}
	}

	@Override
	public DravivoObject getInstance(final IContext context, final String objectName) throws CoreException {
		final MetaObject metaObject = this.getMetaObject(objectName);

		// Sudo contexts bypass the create check. Other contexts need create rights on the meta
		// object, and a refusal is logged before the SecurityRuntimeException is thrown.
		if (!context.isSudo() && !metaObject.hasCreateRights(context)) {
			final String logMessage = "User '" + context.getSession().getUserName() + "' attempted to create an object of type '"
					+ metaObject.getName() + "', but does not have the required permissions";
			this.getLogger("Core").warn(logMessage);
			throw new SecurityRuntimeException(logMessage);
		}

		// The stored DravivoObject is a template; an unknown name would already have failed in
		// getMetaObject above.
		final DravivoObject metaObjectInstance = this.getScheme().getDravivoObjectsByName().get(objectName);

		// Only the clone gets security and the INSTANTIATED state, so the template stored in the
		// scheme is not changed by creating an instance.
		DravivoObject result;
		try {
			/*
			 * Clone the instantiated meta object, so attributes etc. can be
			 * created without actually changing the meta model.
			 */
			result = metaObjectInstance.clone();

			/*
			 * Initialize security on metaobject instance, the context vals etc.
			 */
			if (!context.getSession().isSystemSession())
				result.initializeSecurity(context);
		} catch (final CloneNotSupportedException e) {
			throw new CoreException("Cloning DravivoObject of type '" + objectName + "' failed", e);
		}

		/*
		 * after initializing, the metaobject is instantiated, NOT synchronized
		 * therefore OBJECT.
		 */
		result.setState(IDravivoObject.ObjectState.INSTANTIATED);

		return result;
	}

	/**
	 * Rebuilds an in-memory copy of a DravivoObject (graph) from a connection
	 * bus data row.
	 * 
	 * @throws CoreException
	 */
	@Override
	public DravivoObject getInstance(final IContext context, final DataRow row) throws CoreException {
		if (row == null)
			throw new IllegalArgumentException("Data row should not be null");

		// The template is chosen by the row's specific table name, which must be a key of the
		// scheme's template map.
		final DravivoObject metaObjectInstance = this.getScheme().getDravivoObjectsByName().get(row.getSpecificTableName());

		DravivoObject result;
		try {
			/*
			 * Clone the DravivoObject, so attributes etc. can be created without
			 * actually changing the meta model.
			 */
			result = metaObjectInstance.clone();
		} catch (final CloneNotSupportedException e) {
			throw new CoreException("Cloning DravivoObject of type '" + row.getSpecificTableName() + "' failed", e);
		}

		// Delete rights are taken from the row's access list only for non-sudo contexts; with a
		// sudo context they stay as cloning produced them.
		if (!context.isSudo())
			setObjectAccess(result, row.getMetaObjectAccessList());

		/*
		 * Member values are loaded with a sudo context.
		 */
		final IContext sudoContext = context.createSudoClone();

		/*
		 * Set the ID for proper comparison.
		 */
		result.setId((IDravivoIdentifier) row.getPrimaryKeyValue());

		// Member listing and value loading go through the sudo clone rather than the caller's
		// context; the caller's context is used only for the rights applied afterwards.
		final Map<String, DravivoObjectMember<?>> members = result.getMembers(sudoContext);

		for (final DravivoObjectMember<?> member : members.values()) {
			// Virtual members have no stored value in the row and are skipped here, but they still
			// receive rights in the loop below.
			if (member.isVirtual())
				continue;

			// Reference members recurse through getInstance with this sudo clone, so nested
			// objects are built from their own sub-rows under that context.
			setMemberValue(sudoContext, result, row, member);
		}

		// Rights are applied only after all values are loaded, and only for non-sudo callers.
		if (!context.isSudo()) {
			for (final DravivoObjectMember<?> member : result.getMembers(sudoContext).values()) {
				initializeSecurity(context, row, member);
			}
		}

		return result;
	}

	@Override
	public DravivoObject setAutoNumbersTokensAndTimeZone(final DravivoObject dravivoObject, final Context context, final LocalComponent component) {
		if (dravivoObject == null) {
			throw new IllegalArgumentException("Object should not be null");
		}
		if (context == null) {
			throw new IllegalArgumentException("Context should not be null");
		}

		String metaObjectName = dravivoObject.getType();
		MetaObject metaObject = getScheme().getMetaObject(metaObjectName);

		// Only stored primitives are processed; each one may receive an autonumber and then a
		// token default, in that order.
		for (MetaPrimitive metaPrimitive : metaObject.getMetaPrimitives()) {
			if (metaPrimitive.getValueType() != IMetaPrimitive.ValueType.StoredValue) {
				continue;
			}
			// set autonumber attributes
			if (metaPrimitive.getType().equals(IMetaPrimitive.PrimitiveType.AutoNumber)) {
				try {
					// The next autonumber is fetched per attribute through a system context
					// created from the component, not through the caller's context.
					GetRequest getRequest = getConnectionBus().createAutoNumberNextValueGetRequest(metaObject.getName(), metaPrimitive.getName());
					DataTable table = (DataTable) getConnectionBus().doRequest(component.createSystemContext(), getRequest).get();
					// The value is read from the first column of the first row; a null leaves the
					// member untouched, otherwise it becomes the member's initial value as a long.
					DataRow row = table.getRows().get(0);
					Number nextAutoNumberValue = (Number) row.getValue(null, 0);
					if (nextAutoNumberValue != null) {
						final DravivoObjectMember member = (DravivoObjectMember) dravivoObject.getMember(
                                context.createSudoClone(), metaPrimitive.getName());
                        member.setInitialValue(nextAutoNumberValue.longValue());
					}
				} catch (Exception e) {
					// Any failure is rethrown unchecked with the object's type name, including an
					// empty result table or a non-numeric value.
					throw new CoreRuntimeException("Failed to retrieve autonumber value for object '" + metaObjectName + "'", e);
				}
			}
			// set default attributes if any
			String metaPrimitiveDefaultValue = metaPrimitive.getDefaultValue();
			// Only defaults wrapped as "[%...%]" are treated as tokens to resolve; this method
			// does not set plain defaults.
			if (metaPrimitive.getValueType() == IMetaPrimitive.ValueType.StoredValue && metaPrimitiveDefaultValue.startsWith("[%")
					&& metaPrimitiveDefaultValue.endsWith("%]")) {
				Object defaultValue = Tokens.resolveTokens(component, context,
						metaPrimitiveDefaultValue);
				// A token that resolves to a Calendar is stored as the Date returned by its
				// getTime().
				if (defaultValue instanceof Calendar) {
					defaultValue = ((Calendar) defaultValue).getTime();
				}
				final DravivoObjectMember member = (DravivoObjectMember) dravivoObject.getMember(
                        context.createSudoClone(), metaPrimitive.getName());
                member.setValue((IContext) context.createSudoClone(), defaultValue, false);
			}
		}

        // Checking the highest super object means any specialization of System.User also gets the
        // default time zone.
        String highestMetaObjectName = metaObject.getHighestSuperObject().getName();
        if (highestMetaObjectName.equals("System.User")) { // dravivoObject is based on System.User
			// set default timezone for current user
			IDravivoObject defaultTimeZone = TimeZoneUtil.getDefaultTimeZoneObject(context, component);
			// When TimeZoneUtil returns null, the time zone member is left unchanged.
			if (defaultTimeZone != null) {
				@SuppressWarnings("unchecked")
				DravivoObjectMember timeZoneMember = (DravivoObjectMember) dravivoObject.getMember(context.createSudoClone(),
                        "System.User_TimeZone");
                // The association member receives the time zone object's identifier, not the
                // object itself.
                timeZoneMember.setValue(context.createSudoClone(), defaultTimeZone.getId(), false);
			}
		}

		return dravivoObject;
	}

	/**
	 * Determines object and member access. When the model has XPath
	 * constraints for the object, the access is retrieved via a call to the
	 * database.
	 */
	@Override
	public void retrieveAndSetObjectAccess(final IContext context, final DravivoObject object) {
		Collection<IMetaObjectAccess> access;
		// Without XPath-constrained access rules, the rights follow from the model alone, so no
		// database call is made.
		if (object.getMetaObject().getMetaObjectAccessesWithXPath(context).size() == 0)
			access = getMetaobjectAccessListAsCollection(object, context);
		else {
			final IdentifierGetRequest getRequest = getConnectionBus().createIdentifierGetRequest();
			getRequest.addIdentifier(object.getId());
			// Asks the database for this object's rights only, so constraints that depend on
			// stored data are evaluated there.
			getRequest.setRetrieveOnlyRights(true);

			DataTable table;
			try {
				table = (DataTable) getConnectionBus().doRequest(context, getRequest).get();
				// The rights are taken from the first row of the result; an empty result fails and
				// is wrapped as a DravivoRuntimeException.
				access = table.getRows().get(0).getMetaObjectAccessList();
			} catch (Throwable e) {
				// Any Throwable from the request or from reading its result is wrapped in this
				// unchecked exception.
				throw new DravivoRuntimeException("Object access cannot be retrieved.", e);
			}
		}

		// Set object access
		setObjectAccess(object, access);

		// Set member access
		Map<String, DravivoObjectMember<?>> members = object.getMembers(context.createSudoClone());
		// Members are listed with a sudo clone, but each member's rights are set with the caller's
		// context.
		for (DravivoObjectMember<?> member : members.values()) {
			setMemberAccess(context, member, access);
		}
	}

	private Collection<IMetaObjectAccess> getMetaobjectAccessListAsCollection(final DravivoObject object, final IContext context) {
		return object.getMetaObject().getMetaObjectAccessesWithoutXPath(context);
	}

	private void setObjectAccess(final DravivoObject object, final Collection<IMetaObjectAccess> access) {
		if (access != null) {
            object.setDeleteRights(providesDeleteAccess(JavaConverters.collectionAsScalaIterable(access)));
		} else {
			// With no access list, deletion is allowed unless the project's security level is
			// CHECKEVERYTHING.
			object.setDeleteRights(getProjectModelStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING);
		}
	}

	private void setMemberAccess(IContext context, DravivoObjectMember<?> member, Collection<IMetaObjectAccess> access) {
		// With no access list, member rights are left as they were.
		if (access != null) {
            // Converted once to a Scala iterable and reused for both the read and the write
            // decision.
            scala.collection.Iterable<IMetaObjectAccess> memberObjectAccess = JavaConverters.collectionAsScalaIterable(access);
            member.setReadAccess(context, providesReadAccess(member.getName(), memberObjectAccess));
			member.setWriteAccess(context, providesWriteAccess(member.getName(), memberObjectAccess));
		}
	}

	/**
	 * Subclass hook: decides from the access rules whether the named member may be read; the two
	 * hooks below decide writing and deletion the same way.
	 */
	protected abstract boolean providesReadAccess(String member, scala.collection.Iterable<IMetaObjectAccess> access);

	protected abstract boolean providesWriteAccess(String member, scala.collection.Iterable<IMetaObjectAccess> access);

	protected abstract boolean providesDeleteAccess(scala.collection.Iterable<IMetaObjectAccess> access);

	/**
	 * set the value of a dravivo object member based on the value of the member
	 * in the row of the connection bus.
	 */
	@SuppressWarnings("unchecked")
	private void setMemberValue(final IContext context, final DravivoObject dravivoObject, final DataRow row,
			final DravivoObjectMember<?> member) throws CoreException {
		String memberName = member.getName();
		if (!row.getSchema().hasColumn(memberName))
			memberName = row.getSpecificTableName() + '.' + memberName;

		// A member with no column under either name keeps both its value and its member value
		// state untouched.
		if (!row.getSchema().hasColumn(memberName))
			return;

		/*
		 * set the value from the connection bus row into the meta object.
		 */
		Object value = row.getValue(context, row.getColumnIndex(memberName));
		// The value can be reset to null below for an empty reference table. At the end the member
		// is marked NOT_SET when the value is null or the empty string and the member is not
		// virtual, otherwise SET.
		DravivoObjectMember newIDravivoObjectMember = member;

		if (value instanceof DataTable) {
			final DataTable subTable = (DataTable) value;

			if (member instanceof DravivoObjectReference) {
				// Only the first sub-row becomes the referenced object; extra rows are logged as
				// an error and ignored.
				if (subTable.getRows().size() > 0) {
					final IDravivoObject dravivoChild = this.getInstance(context, (DataRow) subTable.getRows().get(0));
					final IDravivoIdentifier childIdentifier = dravivoChild.getId();
					// Linking the identifier to the built child keeps the loaded object reachable
					// through the reference.
					childIdentifier.setObject(dravivoChild);
					newIDravivoObjectMember.setInitialValue(childIdentifier);

					if (subTable.getRows().size() != 1)
						this.getLogger("SchemeManager").error(
								"Only 1 DravivoObject can be stored in a DravivoObjectReference, objecttype: '" + dravivoObject.getType()
										+ "' membername: '" + member.getName() + "'");
				} else {
					// An empty sub-table gives the reference no initial value and, through the
					// null value, marks the member NOT_SET.
					value = null;
				}
			} else if (member instanceof DravivoObjectReferenceSet) {
				final List<IDravivoIdentifier> values = new ArrayList<IDravivoIdentifier>();

				// Each sub-row becomes an identifier linked to its built object, in table order;
				// an empty table gives an empty list.
				for (final DataRow subRow : subTable.getRows()) {
					final IDravivoObject dravivoObjectSub = this.getInstance(context, subRow);
					final IDravivoIdentifier childIdentifier = dravivoObjectSub.getId();
					childIdentifier.setObject(dravivoObjectSub);
					values.add(childIdentifier);
				}

				newIDravivoObjectMember.setInitialValue(values);
			} else {
				// Only reference and reference-set members accept nested tables.
				throw new CoreException("Cannot set DataTable values for a primitive member ('" + member.getName()
						+ "' of object type '" + dravivoObject.getType() + "')");
			}
		} else {
			if (member instanceof DravivoObjectReference) {
				// A list value is reduced to its first element. An empty list sets nothing, yet
				// the member is still marked SET, because the list is neither null nor the empty
				// string.
				if (value instanceof List) {
					final List<IDravivoIdentifier> values = (List<IDravivoIdentifier>) value;
					if (values.size() > 0)
						newIDravivoObjectMember.setInitialValue(values.get(0));
				} else {
					newIDravivoObjectMember.setInitialValue(value);
				}
			} else if (member instanceof DravivoHashStringImpl) {
				((DravivoHashStringImpl) member).setInitialHash((String) value);
			} else {
				// Primitive members take the row value as read; hash string members above receive
				// it through setInitialHash as a String instead.
				newIDravivoObjectMember.setInitialValue(value);
			}
		}

		/*
		 * Set the change state manually.
		 */
		if ((value == null || "".equals(value)) && !member.isVirtual())
			member.setMemberValueState(IDravivoObjectMember.MemberValueState.NOT_SET);
		else
			member.setMemberValueState(IDravivoObjectMember.MemberValueState.SET);
	}

	@Override
	public boolean isSubClassOf(final String superClassMetaObjectName, final String subClassMetaObjectName) {
		return this.getScheme().isSubClassOf(superClassMetaObjectName, subClassMetaObjectName);
	}

	/**
	 * The entity id is resolved to a type name first, so a zero or unknown id throws instead of
	 * returning false.
	 */
	@Override
	public boolean isSubClassOf(final String metaObjectName, final Short entityID) {
		return this.isSubClassOf(metaObjectName, this.getObjectType(entityID));
	}

	@Override
	public String getObjectType(final Short entityID) {
		// Zero is rejected as an argument error before the scheme is consulted.
		if (entityID == 0)
			throw new IllegalArgumentException("Entity id should be not zero");

		final MetaObject result = this.getScheme().getMetaObject(entityID);

		if (result == null)
			throw new CoreRuntimeException("The provided entity id '" + entityID + "' has no corresponding meta object name");

		return result.getName();
	}

	/**
	 * Unlike getSubNames, an unknown name here raises the checked CoreException.
	 */
	@Override
	public List<String> getSuperNames(final String metaObjectName) throws CoreException {
		if (metaObjectName == null) {
			throw new IllegalArgumentException("Meta object name should not be null");
		}

		final List<String> result = this.getScheme().getSuperNames(metaObjectName);

		if (result == null) {
			throw new CoreException("The given meta object name is not valid, no object is registered with the type '"
					+ metaObjectName + "'");
		}

		return result;
	}

	@Override
	public List<String> getSubNames(final String metaObjectName) {
		if (metaObjectName == null) {
			throw new IllegalArgumentException("Meta object name should not be null");
		}

		final List<String> result = this.getScheme().getSubNames(metaObjectName);

		if (result == null) {
			throw new CoreRuntimeException("The given meta object name is not valid, no object is registered with the type '"
					+ metaObjectName + "'");
		}

		return result;
	}

	@Override
	public MetaObject getMetaObject(final String objectName) {
		// Null and empty names are argument errors, while a well-formed name with no meta object
		// becomes a CoreRuntimeException.
		if (objectName == null || objectName.isEmpty())
			throw new IllegalArgumentException("Meta object name should not be null or empty");

		final MetaObject result = this.getScheme().getMetaObject(objectName);
		if (result == null)
			throw new CoreRuntimeException("'" + objectName + "' is not a valid entity");

		return result;
	}

	@Override
	public MetaObject getMetaObject(final long entityId) {
		// The entity part is extracted from the full identifier value before the lookup; an
		// extracted zero is rejected.
		final short extractedEntityId = DravivoIdentifier.getEntityId(entityId);
		if (extractedEntityId == 0)
			throw new IllegalArgumentException("Entity id should be not zero");

		final MetaObject result = this.getScheme().getMetaObject(Short.valueOf(extractedEntityId));
		if (result == null)
			throw new CoreRuntimeException("The provided entity id '" + extractedEntityId + "' has no corresponding meta object name");

		return result;
	}

	@Override
	public IMetaPrimitive getMetaPrimitive(final String qualifiedAttributeName) {
		// Expects at least three dot-separated parts: "Mod.Ent.Attr" looks up meta object
		// "Mod.Ent" and primitive "Attr". Fewer parts throw ArrayIndexOutOfBoundsException, and
		// parts after the third are ignored.
		String[] names = qualifiedAttributeName.split("\\.");
		IMetaObject metaObject = this.getMetaObject(names[0] + '.' + names[1]);
		return metaObject.getMetaPrimitive(names[2]);
	}

	@Override
	public Iterable<?> getMetaObjects() {
		return this.getScheme().getMetaobjects();
	}

	@Override
	public Iterable<?> getMetaAssociations() {
		return this.getScheme().getAssociations();
	}

	@Override
	public MetaAssociation getMetaAssociation(String name) {
		return this.getScheme().getMetaAssociation(name);
	}

	@Override
	public IMetaEnumeration getEnumeration(String name) {
		return this.getScheme().getEnumeration(name);
	}

	@Override
	public Iterable<IDravivoObject> getAllDravivoObjects() {
		List<IDravivoObject> result = new ArrayList<IDravivoObject>(this.getScheme().getDravivoObjectsByName().size());
		// Callers receive clones rather than the stored templates. A template that fails to clone
		// is logged and left out, so the result can be shorter than the template map.
		for (DravivoObject object : this.getScheme().getDravivoObjectsByName().values()) {
			try {
				result.add(object.clone());
			} catch (CloneNotSupportedException e) {
				this.getLogger("SchemeManager").error("Cannot clone DravivoObject: ", e);
			}
		}
		return result;
	}

	
}
