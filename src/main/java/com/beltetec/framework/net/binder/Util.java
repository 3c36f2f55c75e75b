package com.beltetec.framework.net.binder;

public class Util {

    /**
     * The service that Connector binds to and Acceptor.startListen starts.
     */
    public static Class<?> getAcceptorClass() {
        return Acceptor.class;
    }
}
