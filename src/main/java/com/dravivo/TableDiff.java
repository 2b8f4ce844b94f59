package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Link between a source and target table with flags, attributes, referenced attributes, rules and
 * cached paths.
 */
public class TableDiff
{
    private final Table source;
    private final Table target;

    private boolean cyclic;

    private boolean inherited;

    private boolean selfRef;

    private boolean reverseOnly;

    private boolean sysGenerated;

    private boolean linkTable;

    private boolean deprecated;

    private String label;

    /**
     * Paths are keyed by the source and target column names, so equal names share one
     * ReferencePath.
     */
    private final Map<List<String>, ReferencePath> paths;

    private final Map<String, Index> attributes;

    private final Map<String, Index> referencedAttributes;

    private final List<SqlCommand> rules;

    private PathNode sourceNode;
    private PathNode targetNode;

    public TableDiff(Table source, Table target)
    {
        this.paths = Maps.newHashMap();
        // Linked maps keep attributes in insertion order; adding an existing name replaces it in
        // place.
        this.attributes = Maps.newLinkedHashMap();
        this.referencedAttributes = Maps.newLinkedHashMap();

        this.rules = Lists.newArrayList();

        this.label = null;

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

    public void setCyclic(boolean cyclic)
    {
        this.cyclic = cyclic;
    }

    public boolean isCyclic()
    {
        return this.cyclic;
    }

    public void setInherited(boolean inherited)
    {
        this.inherited = inherited;
    }

    public boolean isInherited()
    {
        return this.inherited;
    }

    public void setSelfRef(boolean selfRef)
    {
        this.selfRef = selfRef;
    }

    public boolean isSelfRef()
    {
        return this.selfRef;
    }

    public void setReverseOnly(boolean reverseOnly)
    {
        this.reverseOnly = reverseOnly;
    }

    public Collection<ReferencePath> getPaths()
    {
        return this.paths.values();
    }

    public void setSysGenerated(boolean sysGenerated)
    {
        this.sysGenerated = sysGenerated;
    }

    public Collection<Index> getAttributes()
    {
        return this.attributes.values();
    }

    public void setLinkTable(boolean linkTable)
    {
        this.linkTable = linkTable;
    }

    public Collection<Index> getReferencedAttributes()
    {
        return this.referencedAttributes.values();
    }

    public void setDeprecated(boolean deprecated)
    {
        this.deprecated = deprecated;
    }

    public List<SqlCommand> getRules()
    {
        return this.rules;
    }

    public boolean isReverseOnly()
    {
        return this.reverseOnly;
    }

    public boolean isSysGenerated()
    {
        return this.sysGenerated;
    }

    public boolean isLinkTable()
    {
        return this.linkTable;
    }

    public PathNode getSourceNode()
    {
        return this.sourceNode;
    }

    public PathNode getTargetNode()
    {
        return this.targetNode;
    }

    public String getLabel()
    {
        return this.label;
    }

    public boolean isDeprecated()
    {
        return this.deprecated;
    }

    public void addAttribute(Index attribute)
    {
        this.attributes.put(attribute.getName(), attribute);
    }

    public Index getAttribute(String name)
    {
        return this.attributes.get(name);
    }

    public void addReferencedAttribute(Index attribute)
    {
        this.referencedAttributes.put(attribute.getName(), attribute);
    }

    /**
     * Get-or-create: null columns give null key parts, so one path can exist per null end.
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

    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Falls back to the target name when there is no source; both null would throw.
     */
    @Override
    public String toString()
    {
        return this.source == null ? this.target.getName() : this.source.getName();
    }
}
