package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//simple 1:1 event class, it just forwards to a specific handler
class SaveSettingsActionListener implements ActionListener
{
  /**
   * Every click goes to this one core instance.
   */
  private QuariviaCore adaptee;
  SaveSettingsActionListener(QuariviaCore adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    // The event is passed on unchanged.
    adaptee.saveSettingsButton_actionPerformed(e);
  }
}
