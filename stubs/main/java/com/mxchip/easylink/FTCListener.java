package com.mxchip.easylink;

/**
 * Stand-in for the MXCHIP EasyLink SDK's FTC listener: told when the device reports back.
 */
public interface FTCListener {

    void isSmallMTU(int mtu);

    void onFTCfinished(String ip, String jsonString);
}
