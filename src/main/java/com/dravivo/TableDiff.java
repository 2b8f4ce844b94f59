/*
 * Only the two tables are fixed; every flag starts false, and the temporary name and both path
 * nodes stay null until set. Column paths are created on demand and cached by the pair of column
 * names, so repeated getPath calls for the same names share one ReferencePath.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The change SchemaDiffer collects for one entity or association table, between its database-side
 * (source) and model-side (target) table: flags for what happens to the table, the indexes to drop
 * and to create, the system table commands, the cached column paths and the path trees of both
 * sides.
 */
public class TableDiff
{
    private final Table source;
    private final Table target;

    private boolean added;

    private boolean removed;

    private boolean renamed;

    private boolean superEntityRemoved;

    private boolean superEntityAdded;

    private boolean superEntityChanged;

    private boolean deprecated;

    private String temporaryName;

    private final Map<List<String>, ReferencePath> paths;

    private final Map<String, Index> indexesToDrop;

    private final Map<String, Index> indexesToCreate;

    /**
     * Handed out live by getSystemTableCommands, which is the only way to add commands since there
     * is no adder.
     */
    private final List<SqlCommand> systemTableCommands;

    private PathNode sourceNode;
    private PathNode targetNode;

    public TableDiff(Table source, Table target)
    {
        // paths is a plain HashMap, so getPaths yields paths in no fixed order, unlike the two
        // index maps.
        this.paths = Maps.newHashMap();
        // Linked maps keep indexes in insertion order; adding an existing name replaces it in
        // place.
        this.indexesToDrop = Maps.newLinkedHashMap();
        this.indexesToCreate = Maps.newLinkedHashMap();

        this.systemTableCommands = Lists.newArrayList();

        this.temporaryName = null;

        this.source = source;
        this.target = target;
    }

    public Table getSource()
    {
        return this.source;
    }

    public Table getTarget()
    {
        return this.target;
    }

    public void setAdded(boolean added)
    {
        this.added = added;
    }

    public boolean isAdded()
    {
        return this.added;
    }

    public void setRemoved(boolean removed)
    {
        this.removed = removed;
    }

    public boolean isRemoved()
    {
        return this.removed;
    }

    public void setRenamed(boolean renamed)
    {
        this.renamed = renamed;
    }

    public boolean isRenamed()
    {
        return this.renamed;
    }

    public void setSuperEntityRemoved(boolean superEntityRemoved)
    {
        this.superEntityRemoved = superEntityRemoved;
    }

    /**
     * A live view of the cache: paths created by later getPath calls appear in it, and creating
     * one while iterating it can throw ConcurrentModificationException.
     */
    public Collection<ReferencePath> getPaths()
    {
        return this.paths.values();
    }

    public void setSuperEntityAdded(boolean superEntityAdded)
    {
        this.superEntityAdded = superEntityAdded;
    }

    /**
     * Also a live view, so indexes added after this call show up in it.
     */
    public Collection<Index> getIndexesToDrop()
    {
        return this.indexesToDrop.values();
    }

    public void setSuperEntityChanged(boolean superEntityChanged)
    {
        this.superEntityChanged = superEntityChanged;
    }

    public Collection<Index> getIndexesToCreate()
    {
        return this.indexesToCreate.values();
    }

    public void setDeprecated(boolean deprecated)
    {
        this.deprecated = deprecated;
    }

    public List<SqlCommand> getSystemTableCommands()
    {
        return this.systemTableCommands;
    }

    public boolean isSuperEntityRemoved()
    {
        return this.superEntityRemoved;
    }

    public boolean isSuperEntityAdded()
    {
        return this.superEntityAdded;
    }

    public boolean isSuperEntityChanged()
    {
        return this.superEntityChanged;
    }

    public PathNode getSourceNode()
    {
        return this.sourceNode;
    }

    public PathNode getTargetNode()
    {
        return this.targetNode;
    }

    public String getTemporaryName()
    {
        return this.temporaryName;
    }

    public boolean isDeprecated()
    {
        return this.deprecated;
    }

    /**
     * getIndexToDrop finds an index only by the name it had when added.
     */
    public void addIndexToDrop(Index index)
    {
        this.indexesToDrop.put(index.getName(), index);
    }

    /**
     * Null when no index to drop has that name.
     */
    public Index getIndexToDrop(String name)
    {
        return this.indexesToDrop.get(name);
    }

    public void addIndexToCreate(Index index)
    {
        this.indexesToCreate.put(index.getName(), index);
    }

    /**
     * Builds a two-element key from the column names, with null for a missing column, and creates
     * and caches a ReferencePath on the first request. Example: getPath(a, null) with a named "x"
     * keys ["x", null]; a later call with another column named "x" and null returns that same
     * path, still holding a.
     */
    public ReferencePath getPath(Column source, Column target)
    {
        List key = Lists.newArrayList(
            new String[] {
                source != null ? source.getName() : null,
                target != null ? target.getName() : null
            }
        );

        ReferencePath path = this.paths.get(key);

        if (path == null) {
            path = new ReferencePath(this, source, target);
            this.paths.put(key, path);
        }

        return path;
    }

    public void setSourceNode(PathNode node)
    {
        this.sourceNode = node;
    }

    public void setTargetNode(PathNode node)
    {
        this.targetNode = node;
    }

    public void setTemporaryName(String temporaryName)
    {
        this.temporaryName = temporaryName;
    }

    @Override
    public String toString()
    {
        // Uses the source table's name when there is one, else the target's; with both null this
        // throws NullPointerException.
        return this.source == null ? this.target.getName() : this.source.getName();
    }
}
