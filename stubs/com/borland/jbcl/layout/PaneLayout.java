// Stand-in for Borland's JBCL layout class com.borland.jbcl.layout.PaneLayout, which no package
// registry serves; written here from what LayoutFrame needs.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits the container among components added with PaneConstraints, in the order they were
 * added: the ROOT component takes the whole area, and each TOP component takes the top
 * proportion of the area its split component holds at that point, leaving that component the
 * rest below. A component whose split component is not in the layout is left where it is.
 */
public class PaneLayout implements LayoutManager2
{
    private final Map<Component, PaneConstraints> panes = new LinkedHashMap<>();

    public PaneLayout()
    {
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints)
    {
        if (!(constraints instanceof PaneConstraints))
        {
            throw new IllegalArgumentException("PaneLayout needs a PaneConstraints: " + constraints);
        }
        PaneConstraints c = (PaneConstraints) constraints;
        if (PaneConstraints.TOP.equals(c.position))
        {
            if (!(c.proportion >= 0 && c.proportion <= 1))
            {
                throw new IllegalArgumentException("PaneLayout proportion must be in 0..1: " + c.proportion);
            }
        }
        else if (!PaneConstraints.ROOT.equals(c.position))
        {
            throw new IllegalArgumentException("PaneLayout position must be Root or Top: " + c.position);
        }
        panes.remove(comp);
        panes.put(comp, c);
    }

    @Override
    public void addLayoutComponent(String name, Component comp)
    {
        throw new IllegalArgumentException("PaneLayout needs a PaneConstraints for " + name);
    }

    @Override
    public void removeLayoutComponent(Component comp)
    {
        panes.remove(comp);
    }

    @Override
    public void layoutContainer(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets insets = parent.getInsets();
            Rectangle whole = new Rectangle(insets.left, insets.top,
                    parent.getWidth() - insets.left - insets.right,
                    parent.getHeight() - insets.top - insets.bottom);
            Map<String, Rectangle> areas = new HashMap<>();
            for (PaneConstraints c : panes.values())
            {
                if (PaneConstraints.ROOT.equals(c.position))
                {
                    areas.put(c.name, new Rectangle(whole));
                    continue;
                }
                Rectangle split = areas.get(c.splitComponentName);
                if (split == null)
                {
                    continue;
                }
                int top = Math.round(split.height * c.proportion);
                areas.put(c.name, new Rectangle(split.x, split.y, split.width, top));
                split.y += top;
                split.height -= top;
            }
            for (Map.Entry<Component, PaneConstraints> e : panes.entrySet())
            {
                Rectangle r = areas.get(e.getValue().name);
                if (r != null)
                {
                    e.getKey().setBounds(r);
                }
            }
        }
    }

    /** Room for every component's preferred size, stacked, as TOP splits stack them. */
    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets insets = parent.getInsets();
            int w = 0;
            int h = 0;
            for (Component comp : panes.keySet())
            {
                Dimension d = comp.getPreferredSize();
                w = Math.max(w, d.width);
                h += d.height;
            }
            return new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
        return new Dimension(0, 0);
    }

    @Override
    public Dimension maximumLayoutSize(Container target)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target)
    {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target)
    {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target)
    {
    }
}
