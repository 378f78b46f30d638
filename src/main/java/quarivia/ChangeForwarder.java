/*
 * Passes every Swing ChangeEvent it receives, unchanged, to handleStateChanged on the MainWindow
 * given at construction.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ChangeForwarder implements   ChangeListener
{
    private MainWindow window;

    ChangeForwarder(MainWindow adaptee)
    {
        this.window = adaptee;
    }

    public void stateChanged(ChangeEvent e)
    {
        window.handleStateChanged(e);
    }
}
