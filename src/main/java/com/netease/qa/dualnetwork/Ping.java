/*
 * Times a TCP connect under a 1 s limit, through a chosen network or the default, and hands one
 * listener either onPing with rounded-up milliseconds or onPingError with the IOException.
 */
package com.netease.qa.dualnetwork;

import android.annotation.TargetApi;
import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One timed round trip to dest over the chosen network. ICMP is out of Java's reach, so the round
 * trip is a TCP connect to dest's port 80.
 */
public class Ping {
    private final static int PORT=80;
    private final static int TIMEOUT_MS=1000;
    private final InetAddress dest;
    private final PingListener listener;
    private Network network=null;

    public Ping(InetAddress dest,PingListener listener){
        this.dest=dest;
        this.listener=listener;
    }

    /**
     * null means the default network.
     */
    public void setNetwork(Network network){
        this.network=network;
    }

    /**
     * Synchronous: callers run it on their own threads. The time is rounded up to whole
     * milliseconds, so an answer is never 0, which callers count as unreachable.
     */
    @TargetApi(21)
    public void run(){
        long start=System.nanoTime();
        long timeMs;
        // The socket closes on both paths; a set network's socket factory sends the connect over
        // that network instead of the default.
        try(Socket socket=(network!=null?network.getSocketFactory().createSocket():new Socket())){
            socket.connect(new InetSocketAddress(dest,PORT),TIMEOUT_MS);
            // Measured before the socket closes: 1,000,001 ns gives (1,000,001+999,999)/1,000,000
            // = 2 ms, and 1 ns gives 1.
            timeMs=(System.nanoTime()-start+999999)/1000000;
        }
        catch(IOException e){
            // A refusal, an unreachable route and the 1 s timeout all end here; atTimes is always
            // 1, since one run makes one attempt.
            listener.onPingError(e,1);
            return;
        }
        listener.onPing(timeMs);
    }

    public interface PingListener{
        void onPing(long timeMs);
        void onPingError(Exception e,int atTimes);
    }
}
