/*
 * Builds a JFrame whose content pane uses a JBCL PaneLayout to divide the window between an orange
 * root panel and a blue top panel, each of which places its own children with an XYLayout. The
 * constructor runs the setup and, if it throws, only prints the stack trace, leaving the frame
 * partly built.
 */
package quarivia;

import com.borland.jbcl.layout.PaneConstraints;
import com.borland.jbcl.layout.PaneLayout;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Panel;

import javax.swing.JFrame;

public class LayoutFrame extends JFrame
{
    Panel rootPanel = new Panel();
    Panel topPanel = new Panel();
    PaneLayout contentLayout = new PaneLayout();
    XYLayout topLayout = new XYLayout();
    XYLayout rootLayout = new XYLayout();

    public LayoutFrame()
    {
        try
        {
            initLayout();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initLayout() throws Exception
    {
        this.getContentPane().setLayout(contentLayout);
        this.topPanel.setBackground(Color.blue);
        this.topPanel.setLayout(topLayout);
        this.rootPanel.setBackground(Color.orange);
        this.rootPanel.setLayout(rootLayout);

        // Each PaneConstraints gives the component's name, the pane it is placed against, a side
        // and a proportion; the top panel is placed on the "Top" side of panel1.
        this.getContentPane().add(rootPanel, new PaneConstraints("panel1", "panel1", "Root", 0.5F));
        this.getContentPane().add(topPanel, new PaneConstraints("panel2", "panel1", "Top", 0.8658228F));
    }

}
