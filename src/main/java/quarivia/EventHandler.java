package quarivia;

import java.awt.event.ActionEvent;

/**
 * Handles the window's account actions by their action command: Register, Unregister.
 */
public class EventHandler
{
	QuariviaCore phone = null;

	public EventHandler(QuariviaCore phone)
	{
		this.phone = phone;
	}

	public void handleAction(ActionEvent e)
	{
		// Any Throwable from the API call is logged at level 2 and not passed on to the caller.
		try
		{
			if ("Register".equals(e.getActionCommand()))
				phone.API_Register();
			else if ("Unregister".equals(e.getActionCommand()))
				phone.API_Unregister(0);
		}
		catch (Throwable ex)
		{
			phone.common.logException(2, "EventHandler", ex);
		}
	}
}
