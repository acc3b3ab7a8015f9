/*
 * Drives a simulated phone through wifi, cellular and mobile data changes and prints NetworkUtil's
 * answers: network callbacks, bindings of raw fds, presence queries through negative fds, delays
 * to a local listener on port 80, pinger results, and the cellular loss broadcast.
 */
package com.netease.qa.dualnetwork;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: plays the app that uses NetworkUtil and the phone it runs on, and prints what the
 * library says. Run it with `mvn -q test -Dtest=DualNetworkExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class DualNetworkExample {
    @Test
    public void run() throws Exception{
        NetworkUtil util=new NetworkUtil(RuntimeEnvironment.getApplication());
        Phone phone=new Phone(RuntimeEnvironment.getApplication());
        util.initDualNetwork((type,state)->System.out.println("callback: ("+type+","+state+")"));
        phone.wifi(true);
        phone.cellular(true);
        phone.mobileData(true);
        System.out.println("getAvailableNetwork: "+util.getAvailableNetwork());
        // Fds 40 and 41 are plain numbers, not open sockets; the tests show they are still
        // remembered with the type they were bound to.
        System.out.println("bind fd 40 to wifi: "+util.bindSocketToNetwork(40,1));
        System.out.println("bind fd 41 to cellular: "+util.bindSocketToNetwork(41,2));
        System.out.println("fd 40 on: "+util.getNetworkTypeOfSocket(40)+", fd 41 on: "+util.getNetworkTypeOfSocket(41)+", unbound fd 42 on: "+util.getNetworkTypeOfSocket(42));
        // As the tests show, -33 answers both networks as bits (3 both, 2 cellular), -44 cellular
        // only and -55 wifi only.
        System.out.println("-33: "+util.getNetworkTypeOfSocket(-33)+", -44: "+util.getNetworkTypeOfSocket(-44)+", -55: "+util.getNetworkTypeOfSocket(-55));

        try(ServerSocket server=Phone.pingServer()){
            util.pingServer("127.0.0.1");
            // getDelayInfo holds -1 for a delay not yet measured, so this waits until both delays
            // are in or five seconds pass.
            Phone.await(()->!util.getDelayInfo().contains("-1"));
            System.out.println("getDelayInfo: "+util.getDelayInfo());
            // -11 starts the pinger; wifi and cellular are then announced again and the clock
            // moved 600 ms so its first pings run.
            util.getNetworkTypeOfSocket(-11);
            phone.wifi(true);
            phone.cellular(true);
            phone.tick(600);
            Phone.await(()->util.getAvailableNetwork()==3);
            System.out.println("getAvailableNetwork with the pinger: "+util.getAvailableNetwork());
            // -22 stops the pinger before the listener closes.
            util.getNetworkTypeOfSocket(-22);
        }

        // Reason "lost" makes cellular gone for -44 and for fd 41, where reason "connected" would
        // leave both as they were.
        phone.mobileDisconnected("lost");
        System.out.println("after the cellular broadcast, -44: "+util.getNetworkTypeOfSocket(-44)+", fd 41 on: "+util.getNetworkTypeOfSocket(41));
    }
}
