/*
 * Serves tips from a list that is built lazily on first access, and keeps a cursor that wraps at
 * both ends. readTips fills the list from TipTxtParser, numbers the tips from 1 and picks a random
 * start index.
 */
package at.obviTor.secsign.admin;

import java.util.Random;
import java.util.Vector;

public class TipProducer {

    private String conf_tip_path;
    private boolean readed = false;
    private Vector tip;
    private int cur = 0;
    private int size = 0;

    public TipProducer(String conf_tip_path) {
        this.conf_tip_path = conf_tip_path;
        tip = new Vector();
    }

    public Tip getCurrentTip() {
        // When readTips returns false the flag stays unset, and the next call tries to read again.
        if (!readed) {
            readed = readTips();
        }
        if (size == 0) {
            return new Tip();
        }
        return (Tip)tip.get(cur);
    }

    public boolean getAutoStart()
    {

        return true;
    }

    public Tip getNextTip() {
        if (!readed) {
            readed = readTips();
        }
        if (size == 0) {
            return new Tip();
        }
        // Wraps to the start: with 3 tips and cur at 2, the next tip is index 0.
        if (size-1 == cur) {
            cur = 0;
        } else {
            cur++;
        }
        return (Tip)tip.get(cur);
    }

    public Tip getPreviousTip() {
        if (!readed) {
            readed = readTips();
        }
        if (size == 0) {
            return new Tip();
        }
        if (cur == 0) {
            cur = size - 1;
        } else {
            cur--;
        }
        return (Tip)tip.get(cur);
    }


    public boolean readTips() {

        try {
            Vector infos = (new TipTxtParser(conf_tip_path)).getTips();
            for (int i = 0; i < infos.size(); i++) {
                tip.add(new Tip(i+1, (String)infos.get(i)));
            }

            size = tip.size();

            // randomize
            Random r = new Random();
            // Random start index; an empty list gives a product of 0.
            float c = r.nextFloat() * size;
            // The cast truncates the product to pick the start index; e.g. 0.7 times 3 is 2.1,
            // which gives index 2.
            cur = (int)c;

            return true;
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return false;
    }

}
