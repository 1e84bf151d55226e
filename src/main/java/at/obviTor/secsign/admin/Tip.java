/*
 * Holds one tip's number and text; the no-argument constructor yields number 0 and a fixed
 * placeholder text, which TipProducer returns when no tips were read.
 */
package at.obviTor.secsign.admin;

public class Tip {

    private int msg_number = 0;
    private String msg_text = "Leider kein Tip verfügbar.";

    public Tip() {

    }

    public Tip(int number, String text) {
        this.msg_number = number;
        this.msg_text = text;
    }

    public int getNumber() {
        return msg_number;
    }

    public void setNumber(int number) {
        this.msg_number = number;
    }

    public String getText() {
        return msg_text;
    }

    public void setText(String text) {
        this.msg_text = text;
    }

}
