package com.broadcom.fm.fmreceiver;

/**
 * Stand-in for the Broadcom FM receiver's proxy callback, which no registry here serves: it
 * receives the FmProxy once it is bound.
 */
public interface IFmProxyCallback {

    void onProxyAvailable(Object proxy);
}
