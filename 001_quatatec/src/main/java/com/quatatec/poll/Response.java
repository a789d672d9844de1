package com.quatatec.poll;

/**
 * A response card's answer, as picked up by a receiver.
 * 
 */
public class Response {
	/**
	 * Id of the receiver that picked up the response.
	 */
	private String receiverId;
	/**
	 * Id of the response card that sent the response.
	 */
	private String responseCardId;
	/**
	 * The response.
	 */
	private String response;

	/**
	 * Response Constructor.
	 * @param receiverId Id of the receiver.
	 * @param responseCardId Id of the response card.
	 * @param response The response.
	 */
	public Response(String receiverId, String responseCardId, String response) {
		this.receiverId = receiverId;
		this.responseCardId = responseCardId;
		this.response = response;
	}

	/**
	 * @return Id of the receiver.
	 */
	public String getReceiverId() {
		return receiverId;
	}

	/**
	 * @return Id of the response card.
	 */
	public String getResponseCardId() {
		return responseCardId;
	}

	/**
	 * @return The response.
	 */
	public String getResponse() {
		return response;
	}
}
