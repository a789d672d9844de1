/*
 * Carries one response card's answer with the ids of the card and of the receiver that picked it
 * up.
 */
package com.quatatec.rcsdk.macosx;

public class PollEvent {

    private String receiverID;

    private String responseCardID;

    private String response;

    /**
     * Values are stored as given, unchecked, and no method changes them afterwards.
     */
    public PollEvent(String receiverID, String responseCardID, String response) {
        this.receiverID = receiverID;
        this.responseCardID = responseCardID;
        this.response = response;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public String getResponseCardID() {
        return responseCardID;
    }

    public String getResponse() {
        return response;
    }
}
