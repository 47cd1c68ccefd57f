/*
 * Extends the CCI Connection with synchronous XML execution plus separate send and timed receive
 * calls.
 */
package com.lanrolin.asig.jca.common;

import javax.resource.cci.Connection;

public interface IAsigJcaConnection extends Connection {
    public String executeOpt(String xmlStr);
    public int sndMessage(String xmlStr);
    public String rcvMessage(int timeout);
}
