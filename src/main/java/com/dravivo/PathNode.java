/*
 * Tree node naming a table and the column groups indexed on it, linked to a parent and children.
 * The two links are separate: addChild does not set the child's parent, so setParent must also be
 * called for getRoot to climb past that child.
 */
package com.dravivo;

import com.google.common.collect.Lists;

import java.util.List;

public class PathNode
{
    private final String name;
    private final Table table;
    private PathNode parent;
    private List<PathNode> children;
    private List<ColumnGroup> indexes;

    public PathNode(String name, Table table)
    {
        this.children = Lists.newArrayList();
        this.indexes = Lists.newArrayList();
        this.name = name;
        this.table = table;
    }

    public void addIndexes(List<ColumnGroup> indexes)
    {
        this.indexes.addAll(indexes);
    }

    public List<ColumnGroup> getIndexes()
    {
        return this.indexes;
    }

    public Table getTable()
    {
        return this.table;
    }

    public void setParent(PathNode parent)
    {
        this.parent = parent;
    }

    public PathNode getParent()
    {
        return this.parent;
    }

    public void addChild(PathNode child)
    {
        this.children.add(child);
    }

    public List<PathNode> getChildren()
    {
        return this.children;
    }

    public String getName()
    {
        return this.name;
    }

    /**
     * Climbs parent links until a node has none; a node never given a parent is its own root.
     */
    public PathNode getRoot()
    {
        PathNode root = this;

        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }
}
