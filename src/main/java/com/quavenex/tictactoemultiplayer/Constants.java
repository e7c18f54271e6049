/*
 * Shared message-type codes and key strings; interface fields are implicitly static and final, so
 * classes implementing it use them unqualified.
 */
package com.quavenex.tictactoemultiplayer;

public interface Constants {
    // Message types
    public int MESSAGE_STATE_CHANGE = 1;
    public int MESSAGE_READ = 2;
    public int MESSAGE_WRITE = 3;
    public int MESSAGE_DEVICE_NAME = 4;
    public int MESSAGE_TOAST = 5;

    public String DEVICE_NAME = "device_name";
    public String TOAST = "toast";
}
