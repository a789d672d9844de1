/*
 * Stand-in for the jd2xx library's event listener; see JD2XX.
 */
package jd2xx;

import java.util.EventListener;

public interface JD2XXEventListener extends EventListener {
    void jd2xxEvent(JD2XXEvent event);
}
