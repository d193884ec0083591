// Stand-in for Aliyun SLS's IPService (com.aliyun.sls.android.sdk.utils): the public-IP lookup
// service can't be reached here, so it answers with this device's own non-loopback IPv4 address,
// sent to the handler as message what=1530101, obj=address (as the SDK does).
package com.aliyun.sls.android.sdk.utils;

import android.os.Handler;
import android.os.Message;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class IPService {
    public static final int HANDLER_MESSAGE_GETIP_CODE = 1530101;
    private static final IPService INSTANCE = new IPService();

    public static IPService getInstance() {
        return INSTANCE;
    }

    public void asyncGetIp(String url, Handler handler) {
        new Thread(() -> {
            String ip = "127.0.0.1";
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                        if (!a.isLoopbackAddress() && a instanceof Inet4Address) ip = a.getHostAddress();
                    }
                }
            } catch (Exception ignored) {
                // no interface list: keep the loopback address
            }
            Message message = Message.obtain(handler, HANDLER_MESSAGE_GETIP_CODE, ip);
            message.sendToTarget();
        }).start();
    }
}
