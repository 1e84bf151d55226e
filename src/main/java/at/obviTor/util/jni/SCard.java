package at.obviTor.util.jni;

/**
 * Base type for every card. Signing runs signInit, then signUpdate, then signFinal or
 * signFinal_PIN, and decryption runs decryptInit, then decryptFinal or its _PIN form. abort
 * cancels either one. A handle from open is used by read and getFBZ and ends with close.
 * unblockPIN exists only on subclasses.
 */
public class SCard 
{
    // pointer to the native card object, used by the native code
    private int peer = 0;

    /**
     * Protected, so cards come from this package or subclasses; Reader.connect returns SCard.
     */
    protected SCard() {}
	/**
	 * 
	 * @param pin : PIN's index
	 * @param to_tan 
	 * @param to_new 
	 * @return 		status code
	 */
    public native int activatePIN(int pin, byte [] to_tan, int to_new);
	/**
	 * 
	 * @param fid 
	 * @return 		status code
	 */
    public native int changeDirectory(byte [] fid);
	/**
	 * 
	 * @param fid 
	 * @return 		status code
	 */
    public native int changeDirectoryWithFID(byte [] fid);
	/**
	 * 
	 * @param fid 
	 * @return 		status code
	 */
    public native int changeDirectoryPath(byte [] fid);

	/**
	 * 
	 * @param algo 
	 * @param hash 
	 * @param hashlen 
	 * @return 		status code
	 */
    public native int signInit(int algo, byte [] hash, int hashlen);
	/**
	 * 
	 * @param in_value 
	 * @return 		status code
	 */
    public native int signUpdate(byte [] in_value);
	/**
	 * 
	 * @param keynr 
	 * @param intern 
	 * @return 		signature value
	 */
    public native byte [] signFinal(int keynr, boolean intern)throws CardAdminException;
	/**
	 * 
	 * @param keynr : private key index
	 * @param intern 
	 * @param pin  PIN
	 * @return      signature value
	 */
    public native byte [] signFinal_PIN(int keynr, boolean intern,byte [] pin)throws CardAdminException;
	/**
	 * 
	 * @param algo 
	 * @param key 
	 * @return 		status code
	 */
    public native int decryptInit(int algo, byte [] key);                          
	/**
	 * 
	 * @param keynr : private key index
	 * @param value   : data to decrypt
	 * @return        decrypted data
	 */
    public native byte [] decryptFinal(int keynr, byte [] value)throws CardAdminException;   
	/**
	 * 
	 * @param keynr : private key index
	 * @param value : data to decrypt
	 * @param pin : PIN
	 * @return        decrypted data 
	 */
	public native byte [] decryptFinal_PIN(int keynr, byte [] value, byte [] pin)throws CardAdminException;   
	/**
	 *  aborts a sign or decrypt operation
	 * @return 		status code
	 */
    public native int abort();
	/**
	 * 
	 * @param fid 
	 * @return 		a handle
	 */
    public native int open(byte [] fid)throws CardAdminException;
	/**
	 * 
	 * @param handle 
	 * @return 		data
	 */
    public native byte [] read(int handle)throws CardAdminException;
	/**
	 * 
	 * @param offset seek position
	 * @param num bytes to read
	 * @return a bytefield with read data
	 */
    public native byte [] readlen(int offset,int num)throws CardAdminException;

	/**
	 * 
	 * @param offset 
	 * @param num 
	 * @param handle 
	 * @return 		data
	 */
    public native byte [] read(int offset, int num, int handle)throws CardAdminException;
	/**
	 * 
	 * @param handle 
	 * @return 		status code
	 */
    public native int close(int handle);
	/**
	 * 
	 * @param offset 
	 * @param data 
	 * @param len 
	 * @return Anzahl an geschriebenen Bytes
	 */
    public native int write(int offset, byte [] data, int len)throws CardAdminException;
    /**
     * Both return raw card bytes and report failure through CardAdminException.
     */
    public native byte [] getCIN()throws CardAdminException;
    public native byte [] getATR()throws CardAdminException;
	/**
	 * 
	 * @param handle 
	 * @return 		status code
	 */
    public native int getFBZ(int handle)throws CardAdminException;
	/**
	 * 
	 * @param keyID
	 * @return public key
	 */
	public native PubKey getPublicKey(int keyID)throws CardAdminException;
	/**
	 * 
	 * @param fid 
	 * @return 		file information
	 */
    public native FileInfo getFileInfo(int fid)throws CardAdminException;
	/**
	 * 
	 * @param pin 
	 * @param to_pin 
	 * @return 		status code
	 */
    public native int verifyPIN(int pin, byte [] to_pin);
	/**
	 * 
	 * @param input 
	 * @return 		output
	 */
    public native byte [] directIO(byte [] input)throws CardAdminException;
	/**
	 *  
	 * @param pin : PIN's index
	 * @param to_pin 
	 * @param to_pin_new 
	 * @param length :PIN length
	 * @return 		status code
	 */
    public native int changeReferenceData(int pin, byte [] to_pin, byte [] to_pin_new, int length);
	/**
	 * 
	 * @return hashalg identifier
	 */
    public native int getHashAlg();

	/**
	 * Java code never changes peer from 0, so any other value has been set from native code.
	 */
	public int getPeer( )
	{
		return this.peer;
	}
}
