package com.quatatec.poll;

/**
 * Interface class for Poll responses.
 * 
 */
public interface ResponseListener {
	/**
	 * A response was received
	 * @param response The response object.
	 */
	public void responseReceived(Response response);
}
