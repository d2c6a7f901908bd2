/*
 * Four no-argument hooks; DeviceDialog implements them to close or replace its connecting popup.
 */
package com.garnodex.lgcontroller;

public interface IConnectionCallback {
    void dismissOnTimeout();
    void dismissOnFail();
    void dismissOnConnect();
    void connectionLost();
}
