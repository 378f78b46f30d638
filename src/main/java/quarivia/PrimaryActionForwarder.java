/*
 * Forwards each ActionEvent unchanged to handlePrimaryAction on the MainWindow given at
 * construction, so that window method can be registered as a listener.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrimaryActionForwarder implements ActionListener
{
    private MainWindow window;

    PrimaryActionForwarder(MainWindow window)
    {
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        window.handlePrimaryAction(e);
    }
}
