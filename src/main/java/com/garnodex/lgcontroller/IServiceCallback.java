/*
 * One hook, which DeviceDialog implements to wait for a status refresh.
 */
package com.garnodex.lgcontroller;

public interface IServiceCallback {
    void didDiscoverServices();
}
