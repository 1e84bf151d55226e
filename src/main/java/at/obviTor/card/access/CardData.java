/*
 * Holds one item of card content tagged with an integer type, kept either as a raw byte array or
 * as a list of records, each wrapped in BinaryData; the constructor chosen decides which of the
 * two forms is set.
 */
package at.obviTor.card.access;

import at.obviTor.secsign.util.BinaryData;

import java.util.Vector;

public class CardData
{
    private int type;
    private byte[] btData; 
    private Vector vRecords;

    public CardData( int type)
    {
        this.type = type;
        vRecords = new Vector();
    }
    
    public CardData( int type, byte[] btData )
    {
        this.type = type;
        this.btData = btData; 
    }

    /**
     * Needs an object built with the type-only constructor, which alone creates the record list.
     */
    public void addRecord( byte[] record )
    {
        BinaryData newRecord = new BinaryData( record );
        vRecords.addElement( newRecord );
    }

    public byte[] getBytes()
    {
        return btData;
    }

    public BinaryData[] getRecords()
    {
        BinaryData[] resultRecords = new BinaryData[vRecords.size()];
        vRecords.copyInto(resultRecords);
        return resultRecords;
    }

    public int getType()
    {
        return type;
    }
}
