/*
 * Immutable value implementing IMetaObjectRemoteSource; case-class equality compares both string
 * fields.
 */
package com.dravivo.core.objectmanagement.meta.metamodel

import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectRemoteSource

case class RemoteMetaObjectSource(sourceType: String, sourceDocumentName: String) extends IMetaObjectRemoteSource
