/*
 * Callback that BaseReceiver invokes on each incoming-character event.
 */
package com.quatatec.receiver;

interface ReceiveListener {

    void onReceive(ReceiveEvent event);
}
