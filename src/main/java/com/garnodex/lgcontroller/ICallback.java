/*
 * Declares six no-argument event hooks for data, connection and discovery notifications.
 */
package com.garnodex.lgcontroller;

public interface ICallback{
    void onDataReceived();
    void onCurrentReceived();
    void onConnect();
    void onDisconnect();
    void onDiscovery();
    void onDiscoveryTimeout();
}
