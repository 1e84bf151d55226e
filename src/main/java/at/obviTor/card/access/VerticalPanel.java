package at.obviTor.card.access;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Panel, das seine Komponenten untereinander anordnet (die Dialoge setzen meist ein eigenes
 * Layout)
 */
class VerticalPanel extends JPanel
{
  public VerticalPanel()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }
}
