/*
 * Tracks a wifi Network and a cellular Network at the same time through two ConnectivityManager
 * requests, so native socket descriptors can be bound to either one and later looked up by
 * descriptor. initDualNetwork must run first: its callbacks fill wifiNetwork and mobileNetwork,
 * which bindSocketToNetwork, getAvailableNetwork, getNetworkTypeOfSocket and the ping helpers all
 * read, and each change goes to the caller's NetworkStateChangedCallback as a type and a state.
 * socketNetworkTypeMap keeps the last bound descriptor per type and drops it when that type's
 * network is lost. A legacy connectivity broadcast also drops the cellular network on a
 * disconnect. An optional pinger, started by a negative control code passed to
 * getNetworkTypeOfSocket, probes a fixed host about once a second over its own pair of requests,
 * and while it runs its results replace the callback state in getAvailableNetwork.
 */
package com.netease.qa.dualnetwork;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {
    /**
     * WIFI and CELLULAR are separate bits so getAvailableNetwork can OR them: 3 means both, 1 wifi
     * only, 2 cellular only, 0 none. AVAILABLE shares the value 1 with WIFI but is only passed as
     * a state.
     */
    private final static int CELLULAR=2;
    private final static int WIFI=1;
    private final static int LOST=0;
    private final static int AVAILABLE=1;
    private final static String PINGSERVER="www.baidu.com";
    private final static String TAG="NETWORKUTIL";
    /**
     * Receives state changes; set by Init and read by the broadcast receiver and by
     * getAvailableNetwork when it re-registers the requests.
     */
    private NetworkStateChangedCallback mNetworkStateChangedCallback;
    /**
     * Current network per transport, null when not available; written from system callback threads
     * and read from whatever thread calls the public methods.
     */
    private Network wifiNetwork=null;
    /**
     * Last round-trip time in ms from pingServer; stays -1 until a ping over that network reports.
     */
    private long wifiDelay=-1;
    private Network mobileNetwork=null;
    private long mobileDelay=-1;
    /**
     * Maps WIFI or CELLULAR to the last fd bound to that network, so only one fd per type is
     * remembered and a later bind replaces the earlier one; getNetworkTypeOfSocket compares
     * against these values.
     */
    private ConcurrentHashMap<Integer,Integer> socketNetworkTypeMap=new ConcurrentHashMap<>();
    private Context mContext=null;
    private ConnectivityManager.NetworkCallback mMobileNetworkCallback=null;
    private ConnectivityManager.NetworkCallback mWifiNetworkCallback=null;
    /**
     * Requests owned by the pinger alone, so pingWifiNetwork and pingMobileNetwork are independent
     * of wifiNetwork and mobileNetwork and are unregistered in stopPinger.
     */
    private ConnectivityManager.NetworkCallback mPingMobileNetworkCallback=null;
    private ConnectivityManager.NetworkCallback mPingWifiNetworkCallback=null;
    private Network pingWifiNetwork=null;
    private Network pingMobileNetwork=null;
    private Runnable pingMobileRunnable=null;
    private Runnable pingWifiRunnable=null;
    private HandlerThread mHandlerThread=null;
    private Handler mHandler=null;
    /**
     * When usePinger is set, getAvailableNetwork reports realWifiAvailable and
     * realMobileAvailable, which the ping runnables write, instead of the callback state.
     */
    private boolean usePinger=false;
    private boolean realWifiAvailable=false;
    private boolean realMobileAvailable=false;
    /**
     * Gates the Log.e diagnostics; the -66 and -77 codes in getNetworkTypeOfSocket switch it on
     * and off.
     */
    private boolean needSendError=true;

    public NetworkUtil(Context context){
        // A null context leaves mContext null, so init_receiver registers nothing.
        if(context!=null){
            mContext=context;
        }
        init_receiver();
    }

    private void init_receiver(){
        // Any exception from registration is swallowed, so construction still succeeds and only
        // the NetworkCallback path remains.
        try {
            if(mContext!=null){
                // Only cellular events are handled here: a disconnect clears mobileNetwork and its
                // fd and reports CELLULAR LOST, in addition to the same handling in the request
                // callback's onLost.
                mContext.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        NetworkInfo info=intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        if(info!=null){
                            if(info.getType()==ConnectivityManager.TYPE_MOBILE){
                                // A DISCONNECTED state whose reason is the string "connected" is
                                // skipped, so only other disconnect reasons clear the cellular
                                // state.
                                if(info.getState()== NetworkInfo.State.DISCONNECTED&&!("connected".equals(info.getReason()))){
                                    mobileNetwork=null;
                                    socketNetworkTypeMap.remove(CELLULAR);
                                    if(mNetworkStateChangedCallback!=null){
                                        mNetworkStateChangedCallback.onNetworkStateChanged(CELLULAR,LOST);
                                    }
                                }
                            }
                        }

                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        catch(Exception e){
        }
    }


    /**
     * Returns CELLULAR (2) when mobile data is enabled and 0 when disabled on API 26+, and -1 below
     * that, where the setting cannot be queried, so callers can compare it with a bitmask part.
     */
    public int isMobileDataEnabled() {
        TelephonyManager telephonyManager=(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(Build.VERSION.SDK_INT>=26){
            if(telephonyManager.isDataEnabled()){
                return CELLULAR;
            }
            else{
                return 0;
            }
        }
        else{
            return -1;
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback createNetworkCallback(final int type){
        return new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                if(WIFI==type){
                    wifiNetwork=network;
                    if(mNetworkStateChangedCallback!=null){
                        mNetworkStateChangedCallback.onNetworkStateChanged(WIFI,AVAILABLE);
                    }
                }
                else{
                    mobileNetwork=network;
                    if(mNetworkStateChangedCallback!=null){
                        mNetworkStateChangedCallback.onNetworkStateChanged(CELLULAR,AVAILABLE);
                    }
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                if(WIFI==type){
                    wifiNetwork=null;
                    socketNetworkTypeMap.remove(WIFI);
                    if(mNetworkStateChangedCallback!=null){
                        mNetworkStateChangedCallback.onNetworkStateChanged(WIFI,LOST);
                    }
                }
                else{
                    mobileNetwork=null;
                    socketNetworkTypeMap.remove(CELLULAR);
                    if(mNetworkStateChangedCallback!=null){
                        mNetworkStateChangedCallback.onNetworkStateChanged(CELLULAR,LOST);
                    }
                }

            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
            }
        };
    }


    /**
     * Unregisters both main requests, if present, and resets the networks and the fd map, so Init
     * always starts from empty state. unregisterNetworkCallback throws IllegalArgumentException
     * for a callback that is not registered; that is logged and the field is nulled anyway.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void clearNetworkCallback(){
        ConnectivityManager cm=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mWifiNetworkCallback!=null){
            try {
                cm.unregisterNetworkCallback(mWifiNetworkCallback);
            }
            catch(IllegalArgumentException e){
                if(needSendError){
                    Log.e(TAG,"NetworkCallback for requested wifi network already unregistered");
                }
            }
            mWifiNetworkCallback=null;
        }
        if(mMobileNetworkCallback!=null){
            try {
                cm.unregisterNetworkCallback(mMobileNetworkCallback);
            }
            catch(IllegalArgumentException e){
                if(needSendError){
                    Log.e(TAG,"NetworkCallback for requested mobile network already unregistered");
                }
            }
            mMobileNetworkCallback=null;
        }
        // The networks are cleared here without reporting LOST to the state callback.
        mobileNetwork=null;
        wifiNetwork=null;
        socketNetworkTypeMap.clear();
    }

    /**
     * Stores the callback, resets earlier state, then files two long-lived requests; the system
     * later calls onAvailable and onLost on its own thread, which is what fills wifiNetwork and
     * mobileNetwork.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void Init(final NetworkStateChangedCallback mycallback) {
        this.mNetworkStateChangedCallback=mycallback;
        clearNetworkCallback();
        final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi request: internet-capable, not a VPN, not restricted, wifi transport only with
        // cellular removed. requestNetwork, unlike a passive listen, asks the system to bring up
        // and keep a matching network, which is what lets wifi and cellular both stay usable at
        // once.
        NetworkRequest wifiRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED).removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        mWifiNetworkCallback=new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                // Each onAvailable overwrites wifiNetwork, so only the most recent matching
                // network is kept.
                wifiNetwork=network;
                if(needSendError){
                    Log.e(TAG,"wifi network available");
                }
                if(mycallback!=null){
                    mycallback.onNetworkStateChanged(WIFI,AVAILABLE);
                }
            }
            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                wifiNetwork=null;
                // Dropping the fd entry on loss makes getNetworkTypeOfSocket return 0 for that fd
                // afterwards.
                socketNetworkTypeMap.remove(WIFI);
                if(mycallback!=null){
                    mycallback.onNetworkStateChanged(WIFI,LOST);
                }
                if(needSendError){
                    Log.e(TAG,"wifi network lost");
                }
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
            }
        };
        // The callback is stored in the field before registering, so the next clearNetworkCallback
        // can unregister this same object.
        connectivityManager.requestNetwork(wifiRequest,mWifiNetworkCallback);
        // Cellular request: internet capability with cellular transport and wifi removed; its
        // callback fills mobileNetwork.
        NetworkRequest mobileRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).removeTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        mMobileNetworkCallback=new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                mobileNetwork=network;
                if(mycallback!=null){
                    mycallback.onNetworkStateChanged(CELLULAR,AVAILABLE);
                }
                if(needSendError){
                    Log.e(TAG,"mobile network available");
                }
            }
            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                mobileNetwork=null;
                socketNetworkTypeMap.remove(CELLULAR);
                if(mycallback!=null){
                    mycallback.onNetworkStateChanged(CELLULAR,LOST);
                }
                if(needSendError){
                    Log.e(TAG,"mobile network lost");
                }
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
            }
        };
        connectivityManager.requestNetwork(mobileRequest,mMobileNetworkCallback);
    }





    /**
     * Can be called again to re-register; each call drops the earlier callback's networks and fd
     * map before filing new requests.
     */
    public void initDualNetwork(final NetworkStateChangedCallback mycallback){
        if(this.mNetworkStateChangedCallback!=null){
            this.mNetworkStateChangedCallback=null;
        }
        Init(mycallback);
    }

    /**
     * Binds a native socket fd to a network: type WIFI selects wifi and any other value selects
     * cellular. Returns true and records the fd on success; returns false when the chosen network
     * is null or bindSocket throws IOException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean bindSocketToNetwork(int fd,int type){
        // adoptFd wraps the fd, and every return path calls detachFd so the ParcelFileDescriptor
        // gives up ownership and the caller's fd stays open.
        ParcelFileDescriptor parcelFd=ParcelFileDescriptor.adoptFd(fd);
        if(needSendError){
            Log.e(TAG,"input fd: "+fd+" input type: "+type);
        }
        if(type==WIFI){
            try {
                if(wifiNetwork!=null){
                    wifiNetwork.bindSocket(parcelFd.getFileDescriptor());
                    // Replaces any earlier wifi fd; example: binding fd 40 then fd 52 to wifi
                    // keeps only 52, so getNetworkTypeOfSocket(40) then returns 0.
                    socketNetworkTypeMap.remove(WIFI);
                    socketNetworkTypeMap.put(WIFI,fd);
                    parcelFd.detachFd();
                    return true;
                }
            }
            catch (IOException e) {
                if(needSendError){
                    Log.e(TAG,"bindSocketToNetwork wifi error"+e.getMessage()+" input fd: "+fd+" input type: "+type);
                }
                e.printStackTrace();
            }
            // Reached when wifiNetwork is null or binding threw.
            parcelFd.detachFd();
            return false;
        }
        else{
            if(mobileNetwork!=null){
                try {
                    mobileNetwork.bindSocket(parcelFd.getFileDescriptor());
                    socketNetworkTypeMap.remove(CELLULAR);
                    socketNetworkTypeMap.put(CELLULAR,fd);
                    parcelFd.detachFd();
                    return true;
                }
                catch(IOException e){
                    if(needSendError){
                        Log.e(TAG,"bindSocketToNetwork mobile error"+e.getMessage()+" input fd: "+fd+" input type: "+type);
                    }
                    e.printStackTrace();
                }
            }
            parcelFd.detachFd();
            return false;
        }
    }

    /**
     * Returns a bitmask of WIFI (1) and CELLULAR (2); example: wifi present and no cellular gives
     * 1, both present gives 3.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public int getAvailableNetwork(){
        int isWifiAvailable=(wifiNetwork!=null?WIFI:0);
        int isMobileAvailable=(mobileNetwork!=null?CELLULAR:0);
        int mobile_enable=isMobileDataEnabled();
        if(needSendError){
            Log.e(TAG,"mobile_enable:"+mobile_enable+isMobileAvailable);
        }
        // isMobileDataEnabled returns 2 or 0, the same values as CELLULAR or 0, so a direct
        // compare detects when the data setting and the callback state disagree. -1 (API below 26)
        // skips this check. Example: data on (2) but no cellular Network yet (0) re-registers the
        // requests and reports CELLULAR without waiting for onAvailable. Re-registering clears both
        // networks, so the wifi network and its fd, which did not disagree, are put back.
        if(mobile_enable!=-1&&mobile_enable!=isMobileAvailable){
            if(needSendError){
                Log.e(TAG,"pqlpqlpql reinit network");
            }
            Network keepWifiNetwork=wifiNetwork;
            Integer keepWifiFd=socketNetworkTypeMap.get(WIFI);
            initDualNetwork(mNetworkStateChangedCallback);
            wifiNetwork=keepWifiNetwork;
            if(keepWifiFd!=null){
                socketNetworkTypeMap.put(WIFI,keepWifiFd);
            }
            // The forced value follows the data setting; mobileNetwork itself stays null after
            // re-registration until the new request's onAvailable fires.
            if(mobile_enable==0){
                isMobileAvailable=0;
            }
            else if(mobile_enable==CELLULAR){
                isMobileAvailable=CELLULAR;
            }
        }
        // With the pinger running, the last ping results replace both values, including one just
        // forced above; example: realWifiAvailable true and realMobileAvailable false returns 1.
        if(usePinger){
            isWifiAvailable=(realWifiAvailable?WIFI:0);
            isMobileAvailable=(realMobileAvailable?CELLULAR:0);
        }
        return isMobileAvailable|isWifiAvailable;
    }

    /**
     * Real fds are non-negative, so negative values act as control codes: -11 starts and -22 stops
     * the pinger (returning 11 and 22), -33, -44 and -55 report the callback state for both,
     * cellular and wifi, and -66 and -77 turn logging on and off and return the code itself.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int getNetworkTypeOfSocket(int fd){
        int type=0;
        if(-11==fd){
            startPinger();
            type=11;
        }
        else if(-22==fd){
            stopPinger();
            type=22;
        }
        else if(-33==fd){
            // Unlike getAvailableNetwork, these codes ignore the mobile data setting and the
            // pinger.
            type=((wifiNetwork!=null?WIFI:0)|(mobileNetwork!=null?CELLULAR:0));
        }
        else if(-44==fd){
            type=(mobileNetwork!=null?CELLULAR:0);
        }
        else if(-55==fd){
            type=(wifiNetwork!=null?WIFI:0);
        }
        else if(-66==fd){
            type=-66;
            needSendError=true;
        }
        else if(-77==fd){
            needSendError=false;
            type=-77;
        }
        else {
            // Any other fd is matched against the last fd bound per type; cellular is checked
            // first, so if one number were recorded for both, CELLULAR is returned. An unknown fd
            // returns 0.
            Integer mobileFd=socketNetworkTypeMap.get(CELLULAR);
            Integer wifiFd=socketNetworkTypeMap.get(WIFI);
            if(mobileFd!=null&&mobileFd==fd){
                type=CELLULAR;
            }
            else if(wifiFd!=null&&wifiFd==fd){
                type=WIFI;
            }
        }
        return type;
    }

    /**
     * type is WIFI or CELLULAR and state is LOST or AVAILABLE; it is invoked from system callback
     * or broadcast threads, not from the caller's thread.
     */
    public interface NetworkStateChangedCallback{
        void onNetworkStateChanged(int type,int state);
    }


    /**
     * Each call creates a two-thread pool, submits one task and shuts the pool down once that task
     * ends. That task pings over wifi and then over cellular in sequence.
     */
    public void pingServer(final String server){
        Runnable runnableStart=new Runnable() {
            @Override
            public void run() {
                try {
                    _pingServer(server);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        ExecutorService threadPool=Executors.newFixedThreadPool(2);
        threadPool.execute(runnableStart);
        threadPool.shutdown();
    }

    /**
     * Runs both pings on the calling thread, wifi first, so the cellular ping starts only after
     * the wifi one returns. Each stores the time passed to onPing; onPingError does nothing, so an
     * error keeps the previous delay. Below API 21 no ping runs.
     */
    private void _pingServer(final String server) throws InterruptedException {
        Runnable runnableWifi=new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress dest=InetAddress.getByName(server);
                    Ping pingWifi=new Ping(dest, new Ping.PingListener() {
                        @Override
                        public void onPing(long timeMs) {
                            wifiDelay=timeMs;
                        }
                        @Override
                        public void onPingError(Exception e, int atTimes) {
                        }
                    });
                    // Uses whatever wifiNetwork holds at this moment, which is null when wifi is
                    // down.
                    pingWifi.setNetwork(wifiNetwork);
                    if(Build.VERSION.SDK_INT>=21){
                        pingWifi.run();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        };
        runnableWifi.run();
        Runnable runnableMobile=new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress dest=InetAddress.getByName(server);
                    Ping pingMobile=new Ping(dest, new Ping.PingListener() {
                        @Override
                        public void onPing(long timeMs) {
                            mobileDelay=timeMs;
                        }
                        @Override
                        public void onPingError(Exception e, int atTimes) {
                        }
                    });
                    // Reads mobileNetwork when the wifi ping has finished, not when pingServer was
                    // called.
                    pingMobile.setNetwork(mobileNetwork);
                    if(Build.VERSION.SDK_INT>=21){
                        pingMobile.run();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        };
        runnableMobile.run();
    }

    /**
     * Reads the current delays without waiting for a running pingServer; example: only wifi has
     * answered, giving {"wifiDelay":35,"mobileDelay":-1}.
     */
    public String getDelayInfo() throws JSONException {
        JSONObject delayRes = new JSONObject();
        delayRes.put("wifiDelay", wifiDelay);
        delayRes.put("mobileDelay", mobileDelay);
        return delayRes.toString();
    }

    /**
     * Stops any running pinger first, then files its own wifi and cellular requests and starts a
     * HandlerThread whose two runnables each first run 500 ms later and then re-post themselves.
     */
    @TargetApi(21)
    private void startPinger(){
        if(mHandlerThread!=null){
            stopPinger();
        }
        usePinger=true;
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest wifiRequest=
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        // The callback is assigned inside the call so stopPinger can later unregister the same
        // object.
        connectivityManager.requestNetwork(wifiRequest, mPingWifiNetworkCallback=new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                pingWifiNetwork=network;
            }
            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                pingWifiNetwork=null;
            }
        });

        // Unlike the cellular request in Init, this one does not remove wifi transport.
        NetworkRequest mobileRequest=
                new NetworkRequest.Builder().addCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        connectivityManager.requestNetwork(mobileRequest, mPingMobileNetworkCallback=new ConnectivityManager.NetworkCallback(){
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                pingMobileNetwork=network;
            }
            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                pingMobileNetwork=null;
            }
        });

        mHandlerThread=new HandlerThread("pinger");
        mHandlerThread.start();
        mHandler=new Handler(mHandlerThread.getLooper());
        pingWifiRunnable=new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress dest=InetAddress.getByName(PINGSERVER);
                    Ping pingWifi=new Ping(dest, new Ping.PingListener() {
                        @Override
                        public void onPing(long timeMs) {
                            // Any positive time marks wifi reachable; the flag changes only when
                            // onPing is called, so a failed ping keeps the previous value.
                            realWifiAvailable=timeMs>0;
                        }
                        @Override
                        public void onPingError(Exception e, int atTimes) {
                        }
                    });
                    pingWifi.setNetwork(pingWifiNetwork);
                    if(Build.VERSION.SDK_INT>=21){
                        pingWifi.run();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                // Re-posting after the ping makes the period one second plus the ping's duration;
                // stopPinger removes the pending post.
                mHandler.postDelayed(pingWifiRunnable,1*1000);

            }
        };

        pingMobileRunnable=new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress dest=InetAddress.getByName(PINGSERVER);
                    Ping pingMobile=new Ping(dest, new Ping.PingListener() {
                        @Override
                        public void onPing(long timeMs) {

                            realMobileAvailable=timeMs>0;
                        }
                        @Override
                        public void onPingError(Exception e, int atTimes) {
                        }
                    });
                    pingMobile.setNetwork(pingMobileNetwork);
                    if(Build.VERSION.SDK_INT>=21){
                        pingMobile.run();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                mHandler.postDelayed(pingMobileRunnable,1*1000);
            }
        };

        // Both runnables share one looper thread, so each ping waits for the other to finish.
        mHandler.postDelayed(pingMobileRunnable,500);
        mHandler.postDelayed(pingWifiRunnable,500);

    }

    /**
     * Clears usePinger and the pinger networks first, so getAvailableNetwork falls back to
     * callback state even when nothing was started. realWifiAvailable and realMobileAvailable keep
     * their values and apply again if the pinger restarts.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopPinger(){
        usePinger=false;
        pingMobileNetwork=null;
        pingWifiNetwork=null;
        // A non-null mHandlerThread marks a running pinger; otherwise no requests or posts exist
        // to undo.
        if(mHandlerThread==null){
            return;
        }
        ConnectivityManager connectivityManager=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(mPingWifiNetworkCallback);
        connectivityManager.unregisterNetworkCallback(mPingMobileNetworkCallback);
        mHandler.removeCallbacks(pingMobileRunnable);
        mHandler.removeCallbacks(pingWifiRunnable);
        // quitSafely lets messages already due, such as a ping in progress, finish before the
        // looper ends.
        mHandlerThread.quitSafely();
        mHandlerThread=null;
    }

}
