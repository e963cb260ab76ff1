/*
 * Plain holder for one row of the Devices table, defaulting texts to empty.
 */
package com.midarel.bp.model;

public class DeviceInfo {
    public int Index;
    public String Name = "";
    public String Mac = "";
    public String Other = "";
}
