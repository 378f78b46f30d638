// Stand-in for Borland's JBCL layout class com.borland.jbcl.layout.XYLayout, which no package
// registry serves; written here from what LayoutFrame needs.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each component at fixed coordinates. A component added with a java.awt.Rectangle
 * constraint gets that x, y, width and height, measured inside the container's insets; one added
 * without a constraint keeps its current location and gets its preferred size.
 */
public class XYLayout implements LayoutManager2
{
    private final Map<Component, Rectangle> bounds = new HashMap<>();

    public XYLayout()
    {
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints)
    {
        if (constraints == null)
        {
            bounds.remove(comp);
        }
        else if (constraints instanceof Rectangle)
        {
            bounds.put(comp, new Rectangle((Rectangle) constraints));
        }
        else
        {
            throw new IllegalArgumentException("XYLayout constraint must be a Rectangle: " + constraints);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp)
    {
    }

    @Override
    public void removeLayoutComponent(Component comp)
    {
        bounds.remove(comp);
    }

    private Rectangle place(Component comp, Insets insets)
    {
        Rectangle r = bounds.get(comp);
        if (r != null)
        {
            return new Rectangle(insets.left + r.x, insets.top + r.y, r.width, r.height);
        }
        Dimension d = comp.getPreferredSize();
        return new Rectangle(comp.getX(), comp.getY(), d.width, d.height);
    }

    @Override
    public void layoutContainer(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets insets = parent.getInsets();
            for (Component comp : parent.getComponents())
            {
                comp.setBounds(place(comp, insets));
            }
        }
    }

    /** The size that reaches the right and bottom edges of every placed component. */
    @Override
    public Dimension preferredLayoutSize(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets insets = parent.getInsets();
            int w = 0;
            int h = 0;
            for (Component comp : parent.getComponents())
            {
                Rectangle r = place(comp, insets);
                w = Math.max(w, r.x + r.width);
                h = Math.max(h, r.y + r.height);
            }
            return new Dimension(Math.max(w, insets.left) + insets.right, Math.max(h, insets.top) + insets.bottom);
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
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
