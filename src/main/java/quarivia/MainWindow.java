package quarivia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

/**
 * The main window: a number field with Call (accepts a ringing call) and Hang up (rejects a
 * ringing call) and a speaker volume slider on the top panel; Register, Unregister and Save
 * settings on the root panel below.
 */
public class MainWindow extends LayoutFrame
{
	QuariviaCore phone = null;
	EventHandler eventHandler = null;
	JTextField numberField = new JTextField();
	JButton callButton = new JButton("Call");
	JButton hangupButton = new JButton("Hang up");
	JSlider volumeSlider = new JSlider(0, 100, 50);
	JButton registerButton = new JButton("Register");
	JButton unregisterButton = new JButton("Unregister");
	JButton saveSettingsButton = new JButton("Save settings");

	public MainWindow(QuariviaCore phone)
	{
		this.phone = phone;
		eventHandler = new EventHandler(phone);
		setTitle("Quarivia " + phone.API_GetVersion());
		getContentPane().setPreferredSize(new Dimension(400, 190));
		pack();
		// The volume is read before the change listener is attached, so this setValue does not
		// send the value straight back through API_SetVolumeOut.
		volumeSlider.setValue(phone.API_GetVolume(1));
		callButton.addActionListener(new PrimaryActionForwarder(this));
		hangupButton.addActionListener(new SecondaryActionForwarder(this));
		volumeSlider.addChangeListener(new ChangeForwarder(this));
		registerButton.addActionListener(new EventHandlerActionListener(eventHandler));
		unregisterButton.addActionListener(new EventHandlerActionListener(eventHandler));
		saveSettingsButton.addActionListener(new SaveSettingsActionListener(phone));
		topPanel.add(numberField, new Rectangle(10, 10, 250, 26));
		topPanel.add(callButton, new Rectangle(270, 10, 110, 26));
		JLabel volumeLabel = new JLabel("Volume");
		volumeLabel.setForeground(Color.white);
		topPanel.add(volumeLabel, new Rectangle(10, 50, 60, 26));
		topPanel.add(volumeSlider, new Rectangle(70, 50, 190, 26));
		topPanel.add(hangupButton, new Rectangle(270, 50, 110, 26));
		rootPanel.add(registerButton, new Rectangle(10, 2, 100, 21));
		rootPanel.add(unregisterButton, new Rectangle(120, 2, 110, 21));
		rootPanel.add(saveSettingsButton, new Rectangle(240, 2, 150, 21));
		// Closing the window ends the program. API_Exit unregisters, stops the stack and sets the
		// flag that ends main's loop.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				phone.API_Exit();
			}
		});
	}

	/** Brings the window to the front for an incoming call, with its caller in the number field. */
	public void popup(CallInfo call)
	{
		// Errors are logged rather than thrown, so a failure never reaches the caller.
		try
		{
			numberField.setText(call.peer);
			// NORMAL brings an iconified window back before toFront raises it.
			setState(NORMAL);
			toFront();
		}
		catch (Throwable ex)
		{
			phone.common.logException(2, "popup", ex);
		}
	}

	/** Call: accepts the ringing call, else calls the number in the field. */
	public void handlePrimaryAction(ActionEvent e)
	{
		try
		{
			CallInfo ringing = phone.mainthread.getIncomingCall();
			// A ringing call comes first, so Call answers it even when a number is typed. A blank
			// or all-space field does nothing, and line -1 lets the phone pick a free line.
			if (ringing != null)
				phone.API_Accept(ringing.lineIndex);
			else if (numberField.getText().trim().length() > 0)
				phone.API_Call(-1, numberField.getText().trim());
		}
		catch (Throwable ex)
		{
			phone.common.logException(2, "handlePrimaryAction", ex);
		}
	}

	/** Hang up: rejects the ringing call, else hangs up the current call. */
	public void handleSecondaryAction(ActionEvent e)
	{
		try
		{
			CallInfo ringing = phone.mainthread.getIncomingCall();
			if (ringing != null)
				phone.API_Reject(ringing.lineIndex);
			else
				phone.API_Hangup();
		}
		catch (Throwable ex)
		{
			phone.common.logException(2, "handleSecondaryAction", ex);
		}
	}

	/** The volume slider: sets the speaker volume once the slider is let go. */
	public void handleStateChanged(ChangeEvent e)
	{
		try
		{
			// Only the final value counts: no volume is set while the knob is dragged, so a drag
			// sets it once, on release.
			if (!volumeSlider.getValueIsAdjusting())
				phone.API_SetVolumeOut(volumeSlider.getValue());
		}
		catch (Throwable ex)
		{
			phone.common.logException(2, "handleStateChanged", ex);
		}
	}
}
