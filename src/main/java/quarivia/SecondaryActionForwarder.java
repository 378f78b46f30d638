/*
 * Forwards each ActionEvent unchanged to handleSecondaryAction on the MainWindow given at
 * construction, so that window method can be registered as an ActionListener.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondaryActionForwarder implements ActionListener
{
    private MainWindow window;

    SecondaryActionForwarder(MainWindow adaptee)
    {
        this.window = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        window.handleSecondaryAction(e);
    }
}
