/*
 * Text field whose document drops any insertion that would push the text past a limit, while its
 * visible width is set separately. setFormat checks both lengths, sets the columns from the first
 * length and passes the second to the custom document that createDefaultModel supplies. Gaining
 * focus selects all the text, and losing focus sends it back through setText to trim it.
 */
package at.obviTor.secsign.admin;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class JAlphaField extends JTextField {
  
  public int nLen;
  public int nSLen;
  
  
  public JAlphaField(int length) {
    nLen  = length;
    nSLen = length;
    
    // setFormat must come before setText, because until it runs the document limit is 0 and any
    // non-empty insert is dropped.
    setFormat();
    setHorizontalAlignment(JTextField.LEFT);
    setText("");

    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e){ 
        selectAll();
      }
      public void focusLost(FocusEvent e){         
        validateFormat();
      }
    });      
  } 
  
  public JAlphaField(int length, int showlength) {
    nLen  = length;
    nSLen = showlength;

    setFormat();
    setHorizontalAlignment(JTextField.LEFT);
    setText("");

    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e){ 
        selectAll();
      }
      public void focusLost(FocusEvent e){         
        validateFormat();
      }
    });
  } 
  
  public void setText(String text) {
    // Text longer than the scroll length is cut down to the column length: with lengths 5 and 10,
    // a 12-character string keeps its first 5 characters, while an 8-character string stays whole.
    if( text != null && text.length() > nSLen ){
      text = text.substring(0, nLen);
    } 
    super.setText(text);

  }

  public void validateFormat() {
    // Passes the typed text back through setText so the truncation rule also applies to keyboard
    // input.
    setText(getText());
  }
  
  public void setFormat() {
    if( nLen <= 0 )
      throw new IllegalArgumentException("Die Länge muß größer 0 sein!");
    if( nSLen <= 0 )
      throw new IllegalArgumentException("Die Scroll-Länge muß größer 0 sein!");    
    // For example, length 10 with scroll length 5 is rejected here.
    if( nSLen < nLen )
      throw new IllegalArgumentException("Die Scroll-Länge darf nicht kleiner als die Länge sein!");
          
    setColumns(nLen);
    Document doc = getDocument();
    if( doc instanceof JAlphaDocument ){
      JAlphaDocument bd = (JAlphaDocument)doc;
      bd.setFormat(nSLen);      
    }
  }

  protected Document createDefaultModel() {
    return new JAlphaDocument();
  }
 
  class JAlphaDocument extends PlainDocument {
    protected int length;
    
    public void setFormat( int format ) {
      length = format;
    }

    public void insertString(int offset, String str, AttributeSet attr)
      throws BadLocationException {
      
      if (str == null) {
        return;
      }

      String current = getText(0, getLength());

      str.toCharArray();

      // The limit counts the whole existing text plus the new string, so with a limit of 10 and 8
      // characters present, a 3-character paste is dropped entirely rather than cut.
      if (current.length() + str.length() > length )
        return;
      else
      {
        super.insertString(offset, str, attr);

        validate(getText(0, getLength()), current);
      }
    }

    public void remove(int offset, int len) throws BadLocationException {
      String oldData = getText(0, getLength());

      // Removals are never limited; validate receives the text from before the removal so it can
      // restore it.
      super.remove(offset, len);
      
      validate(getText(0, getLength()), oldData);
    }

    // every input counts as valid, so the rollback below never runs
    public void validate(String newString, String oldString) 
    throws BadLocationException {
      boolean valid = true;
      if (!valid) {
        remove(0, getLength());
        insertString(0, oldString, null);
      }
    }

    public boolean isCharAllowed(char code)
    {
      return true;
    }    
  }
}
