/*
 * Mutable, public-field holder for a brain's reported state: its name, four slot names, VEXos and
 * hardware versions, battery and running flags, version numbers and serial. Other code fills the
 * fields; reset returns them to defaults, and logBrainInfo writes most of them to the debug log.
 */
package com.rm.vcj;

import com.rm.vcj.utils.Logger;

public class IQBrainInfo {

    public boolean userProgramRunning = false;
    public String slot1Name = null;
    public String slot2Name = null;
    public String slot3Name = null;
    public String slot4Name = null;
    public String brainName = null;
    public String vexosVersion = null;
    public int hardwareVersion = 0;
    public boolean batteryLow = false;

    public int versionMajor = 0;
    public int versionMinor = 0;
    public int versionBuild = 0;
    public int versionBeta = 0;
    public long serial = 0L;

    /**
     * Restores the defaults of every field except serial, which keeps its last value.
     */
    public void reset(){
        userProgramRunning = false;
        slot1Name = slot2Name = slot3Name = slot4Name = brainName = vexosVersion = null;
        hardwareVersion = 0;
        batteryLow = false;

        versionMajor = versionMinor = versionBuild = versionBeta = 0;

    }

    /**
     * Leaves out the version numbers and serial. A null name is logged as "null".
     */
    public void logBrainInfo(){
        Logger.INSTANCE.debug("Brain Name: "+brainName);
        Logger.INSTANCE.debug("Slot 1: "+slot1Name);
        Logger.INSTANCE.debug("Slot 2: "+slot2Name);
        Logger.INSTANCE.debug("Slot 3: "+slot3Name);
        Logger.INSTANCE.debug("Slot 4: "+slot4Name);
        Logger.INSTANCE.debug("VEXos Version: "+vexosVersion);
        Logger.INSTANCE.debug("Hardware Version: "+hardwareVersion);
        Logger.INSTANCE.debug("Battery Low: "+(batteryLow?"TRUE":"FALSE"));
        Logger.INSTANCE.debug("User Program Running: "+(userProgramRunning?"TRUE":"FALSE"));
    }
}
