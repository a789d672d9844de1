/*
 * One eagerly created shared instance turns each opened JD2XX device into an FtdiReceiver.
 */
package com.quatatec.receiver;

import java.util.TooManyListenersException;

import jd2xx.JD2XX;

/**
 * Creates the receivers for FTDI devices.
 */
class ReceiverFactory {
    private static ReceiverFactory instance = new ReceiverFactory();

    private ReceiverFactory() {
    }

    static ReceiverFactory getInstance() {
        return instance;
    }

    /**
     * A TooManyListenersException from the FtdiReceiver constructor reaches the caller unchanged.
     */
    BaseReceiver createReceiver(JD2XX device) throws TooManyListenersException {
        return new FtdiReceiver(device);
    }
}
