// Stand-in for Borland's JBCL layout class com.borland.jbcl.layout.PaneConstraints, which no
// package registry serves; written here from what LayoutFrame needs.
package com.borland.jbcl.layout;

/**
 * Where PaneLayout puts a component: name is the component's name in the layout;
 * splitComponentName names the component, added earlier, whose area is split; position says
 * which part the new component takes; proportion is the share of the split area it takes.
 */
public class PaneConstraints
{
    /** The first component: it takes the whole container (split name and proportion unused). */
    public static final String ROOT = "Root";
    /** Takes the top part of the split component's area; the split component keeps the rest below. */
    public static final String TOP = "Top";

    final String name;
    final String splitComponentName;
    final String position;
    final float proportion;

    public PaneConstraints(String name, String splitComponentName, String position, float proportion)
    {
        this.name = name;
        this.splitComponentName = splitComponentName;
        this.position = position;
        this.proportion = proportion;
    }
}
