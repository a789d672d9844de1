/*
 * Common contract for a response receiver: identity and version queries, channel access, starting
 * and stopping a poll, and closing.
 */
package com.quatatec.receiver;

import com.quatatec.poll.Poll;

public interface Receiver {
    String getVendorId();

    String getProductId();

    String getVersion();
    
    String getId();
    
    int getChannel() throws InterruptedException;

    String getDescription();

    void setChannel(int channel) throws InterruptedException;
    
    void startPoll(Poll poll) throws InterruptedException;

    void stopPoll(Poll poll) throws InterruptedException;

    void close();
}
