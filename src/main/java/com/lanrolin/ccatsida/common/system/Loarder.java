/*
 * Empty base class, extended by SqlLoader, with only a no-argument constructor.
 */
package com.lanrolin.ccatsida.common.system;


public class Loarder {
    public Loarder() {
    }
}
