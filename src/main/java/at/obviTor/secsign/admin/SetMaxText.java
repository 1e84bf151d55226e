/*
 * Swing document model that caps the total text length and can upper-case every inserted string.
 */
package at.obviTor.secsign.admin;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class SetMaxText extends PlainDocument {
    
    private int limit;
    private boolean toUppercase = false;
    
    SetMaxText(int max_text_length) {
        super();
        this.limit = max_text_length;
    }
    
    SetMaxText(int max_text_length, boolean toUppercase) {
        super();
        this.limit = max_text_length;
        this.toUppercase = toUppercase;
    }
    
    
    
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null)
            return;
        // The insert is dropped whole rather than truncated: with limit 5 and 3 characters
        // present, inserting "abc" would make 6, so it is ignored.
        if ((getLength() + str.length()) <= limit) {
            if (toUppercase) str = str.toUpperCase();
            super.insertString(offset, str, attr);
        }
    }
}
