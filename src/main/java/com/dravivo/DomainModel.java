package com.dravivo;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Entities are keyed by guid in insertion order. Adding an entity whose guid is already present
 * replaces it and keeps its original position.
 */
public class DomainModel {

	private Map<UUID,Entity> entities = Maps.newLinkedHashMap();
	
	public void addEntity(Entity entity) {
		entities.put(entity.getGuid(), entity);
	}
	
	public Collection<Entity> getEntities() {
		return entities.values();
	}
	
	public Entity getEntity(UUID id) {
		return entities.get(id);
	}

	/**
	 * Finds the index for the specified UUID. The index is searched in all the entities.
	 * 
	 * @param id
	 *            UUID of the index.
	 * @return The index with the specified id, if not found then <code>null</code>.
	 */
	public EntityIndexSpec findIndex(final UUID id) {
		// A linear search over all entities. The first match in entity order wins, and the result
		// is null when no entity has the id.
		for (Entity entity: entities.values()) {
			EntityIndexSpec index = entity.getIndex(id);
			if (index != null) {
				return index;
			}
		}
		return null;
	}

    /**
     * Finds the attribute for the specified UUID. The attribute is searched in all the entities.
     * 
     * @param id
     *            UUID of the attribute.
     * @return The attribute with the specified id, if not found then <code>null</code>.
     */
    public Attribute findAttribute(final UUID id) {
        // A linear search over all entities. The first match in entity order wins, and the result
        // is null when nothing matches.
        for (Entity entity: entities.values()) {
            Attribute attribute = entity.getAttribute(id);
            if (attribute != null) {
                return attribute;
            }
        }
        return null;
    }

	@Override
	public String toString() {
		StringBuilder target = new StringBuilder();

		/* Describe the entities */
		target.append("ENTITIES");
		SqlWhitespace.appendNewline(target);
		// Each entity is indented one level under the heading and followed by a newline.
		for (Entity entity : getEntities()) {
			target.append(entity.describe(1));
			SqlWhitespace.appendNewline(target);
		}

		return target.toString();
	}
}
