/*
 * Stand-in for the maker's SDK base MIDlet (com.ea.sdk.SDKMIDlet), which can't be had. Only the
 * members the program calls: a is the running MIDlet, a(String) reads one of its app properties,
 * c() stops it and tells the host it is done.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet {
    public static SDKMIDlet a;

    protected SDKMIDlet() {
        a = this;
    }

    public static String a(String name) {
        return a.getAppProperty(name);
    }

    public static void c() {
        try {
            a.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
        a.notifyDestroyed();
    }
}
