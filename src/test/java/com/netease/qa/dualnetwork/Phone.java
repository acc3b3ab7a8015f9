/*
 * Simulates what NetworkUtil sees through Robolectric's shadows: wifi as network id 1 and cellular
 * as id 2, the TelephonyManager data setting, the mobile CONNECTIVITY_ACTION broadcast, the system
 * clock, plus a local listener on port 80 and a polling wait. Every change that posts work to the
 * main looper idles it before returning, so callbacks and receivers have run by the time a test
 * asserts.
 */
package com.netease.qa.dualnetwork;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone around NetworkUtil in the tests and the example: its wifi and cellular networks, its
 * mobile data setting, its connectivity broadcast and its clock.
 */
final class Phone {
    private final Context context;

    Phone(Context context){
        this.context=context;
    }

    void wifi(boolean up){
        // Ids 1 and 2 match the types NetworkUtil reports in its callbacks.
        network(1,NetworkCapabilities.TRANSPORT_WIFI,up);
    }

    void cellular(boolean up){
        network(2,NetworkCapabilities.TRANSPORT_CELLULAR,up);
    }

    /** Announces the network with the capabilities every request asks for, or with none when down. */
    private void network(int id,int transport,boolean up){
        // Left empty when down, so the network matches no request.
        NetworkCapabilities caps=ShadowNetworkCapabilities.newInstance();
        if(up){
            int[] wanted={NetworkCapabilities.NET_CAPABILITY_INTERNET,NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                    NetworkCapabilities.NET_CAPABILITY_TRUSTED,NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                    NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED};
            for(int capability:wanted){
                shadowOf(caps).addCapability(capability);
            }
            shadowOf(caps).addTransportType(transport);
        }
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkCapabilities(ShadowNetwork.newInstance(id),caps);
        // Runs what the change posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void mobileData(boolean on){
        shadowOf(context.getSystemService(TelephonyManager.class)).setDataEnabled(on);
    }

    /** The CONNECTIVITY_ACTION broadcast of a mobile network DISCONNECTED for the given reason. */
    void mobileDisconnected(String reason){
        NetworkInfo info=ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,ConnectivityManager.TYPE_MOBILE,0,false,NetworkInfo.State.DISCONNECTED);
        // newInstance takes no reason, so the private field is set directly.
        ReflectionHelpers.setField(info,"mReason",reason);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,info));
        // Delivers the broadcast to registered receivers before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock that the pinger's thread runs on, then gives its pings real time. */
    void tick(long ms) throws InterruptedException{
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        // The 300 ms sleep is real time, in which the pings' connects can finish.
        Thread.sleep(300);
    }

    /** Stands in for the ping server: a plain listener on this machine's port 80. */
    static ServerSocket pingServer() throws IOException{
        ServerSocket server=new ServerSocket();
        // Lets the bind succeed while an earlier listener on port 80 lingers in TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),80));
        return server;
    }

    /** Waits up to five seconds for the condition. */
    static boolean await(Callable<Boolean> condition) throws Exception{
        // At most 50 polls 100 ms apart, about 5 s, stopping as soon as the condition holds.
        for(int i=0;i<50&&!condition.call();i++){
            Thread.sleep(100);
        }
        // Checked once more, so a condition met during the last sleep still returns true.
        return condition.call();
    }
}
