package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//simple 1:1 event class, it just forwards to a specific handler
class JButton22ActionListener implements ActionListener
{
  private QuariviaCore adaptee;
  JButton22ActionListener(QuariviaCore adaptee)
  {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e)
  {
    adaptee.jButton22_actionPerformed(e);
  }
}
