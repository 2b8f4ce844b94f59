/*
 * Forwards entity-mapping checks, metadata population and registry creation to MetadataBridgeImpl.
 */
package com.dravivo

import com.dravivo.core.component.ICore
import com.dravivo.model.domainmodels.ModelEntity

object MetadataBridge {
  def isEntityMapped(lookup: DomainEntityLookup, entity: ModelEntity) = MetadataBridgeImpl.isEntityMapped(lookup, entity)
  def populateMetadata(session: ModelSession, dialect: DatabaseDialect, registry: MetadataRegistry): Unit = MetadataBridgeImpl.populateMetadata(session, dialect, registry)
  def createRegistry(core: ICore, dialect: DatabaseDialect): MetadataRegistry = MetadataBridgeImpl.createRegistry(core, dialect)
}
