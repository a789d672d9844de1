/*
 * Carries the BaseReceiver that received characters to each ReceiveListener.
 */
package com.quatatec.receiver;

class ReceiveEvent {

    private BaseReceiver receiver;

    public ReceiveEvent(BaseReceiver receiver) {
        this.receiver = receiver;
    }

    public BaseReceiver getReceiver() {
        return receiver;
    }
}
