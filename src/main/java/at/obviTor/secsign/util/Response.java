package at.obviTor.secsign.util;

public class Response {
	private byte[] btResponse;	
	private String sMessage;
	private byte[] btSignedInfo;

	/**
	 * returns length of response to client
	 */
	public int getLength(){
		return btResponse.length;
	}
		
	/**
	 * returns message to client
	 */	
	public String getMessage(){
		return sMessage;
	}
	
	public byte[] getResponse(){
		return btResponse;
	}
	
	
	/**
	 * set message to client
	 */
	public void setMessage(String sMessage){
		this.sMessage = sMessage;  
	}
	
	public void setResponse(byte[] btResponse){
		this.btResponse = btResponse;
	}
}
