/*
 * Stand-in for the jd2xx library's device event; see JD2XX.
 */
package jd2xx;

import java.util.EventObject;

public class JD2XXEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /** 1: characters received. */
    public int eventType;

    public JD2XXEvent(JD2XX source, int eventType) {
        super(source);
        this.eventType = eventType;
    }
}
