/*
 * Adapts ActionListener to an EventHandler: each actionPerformed call is handed unchanged to the
 * handleAction method of the handler given at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EventHandlerActionListener implements ActionListener
{
    private EventHandler handler;

    EventHandlerActionListener(EventHandler adaptee)
    {
        this.handler = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        handler.handleAction(e);
    }
}
