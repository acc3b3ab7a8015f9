package com.netease.qa.dualnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test builds a fresh Phone and NetworkUtil on the Robolectric application and records each
 * network callback as "type,state" in heard, then drives the phone and checks callback order,
 * socket bindings, the presence and pinger answers reached through negative fds, the mobile data
 * setting, delay measurement and the log switch. Type 1 is wifi and 2 cellular, matching Phone's
 * network ids; state 1 is up and 0 down. A test that starts the pinger sets pinging, so tearDown
 * stops it if the test did not.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {
    private final List<String> heard=new ArrayList<>();
    private Context context;
    private Phone phone;
    private NetworkUtil util;
    private boolean pinging=false;

    @Before
    public void setUp(){
        context=RuntimeEnvironment.getApplication();
        phone=new Phone(context);
        util=new NetworkUtil(context);
        util.initDualNetwork((type,state)->heard.add(type+","+state));
    }

    @After
    public void tearDown(){
        if(pinging){
            // -22 stops the pinger, so its thread does not outlive the test.
            util.getNetworkTypeOfSocket(-22);
        }
    }

    private void bothUp(){
        phone.wifi(true);
        phone.cellular(true);
        phone.mobileData(true);
    }

    @Test
    public void tracksBothNetworks(){
        bothUp();
        phone.wifi(false);
        // The mobile data setting raises no callback; only the three network changes are heard.
        assertEquals(List.of("1,1","2,1","1,0"),heard);
    }

    @Test
    public void secondInitUnregistersTheFirstPairAndOnlyTheNewCallbackHears(){
        List<String> second=new ArrayList<>();
        util.initDualNetwork((type,state)->second.add(type+","+state));
        // Two remain after the second init, the new pair, so nothing reaches the first callback.
        assertEquals(2,shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        phone.wifi(true);
        assertEquals(List.of(),heard);
        assertEquals(List.of("1,1"),second);
    }

    @Test
    public void cellularLossBroadcast(){
        bothUp();
        assertTrue(util.bindSocketToNetwork(41,2));
        // Reason "connected" leaves cellular tracked; only "lost" below clears both presence and
        // the binding on fd 41.
        phone.mobileDisconnected("connected");
        assertEquals(2,util.getNetworkTypeOfSocket(-44));
        assertEquals(2,util.getNetworkTypeOfSocket(41));
        phone.mobileDisconnected("lost");
        assertEquals("2,0",heard.get(heard.size()-1));
        assertEquals(0,util.getNetworkTypeOfSocket(-44));
        assertEquals(0,util.getNetworkTypeOfSocket(41));
    }

    @Test
    public void bindsWithoutClosingTheSocket() throws Exception{
        // An open file's descriptor is bound as if it were a socket; the reads check that binding,
        // failed or not, leaves it open.
        File file=File.createTempFile("socket",null);
        file.deleteOnExit();
        try(FileOutputStream out=new FileOutputStream(file)){
            out.write(new byte[]{7,8});
        }
        try(FileInputStream in=new FileInputStream(file)){
            // The raw int fd comes from FileDescriptor's private field, since the class offers no
            // getter.
            int fd=ReflectionHelpers.getField(in.getFD(),"fd");
            // With no wifi announced yet, binding fails, returns false and records no network.
            assertFalse(util.bindSocketToNetwork(fd,1));
            assertEquals(0,util.getNetworkTypeOfSocket(fd));
            assertEquals(7,in.read());
            phone.wifi(true);
            assertTrue(util.bindSocketToNetwork(fd,1));
            assertEquals(8,in.read());
        }
    }

    @Test
    public void tellsWhichNetworkASocketIsOnUntilThatNetworkIsLost(){
        bothUp();
        util.bindSocketToNetwork(40,1);
        util.bindSocketToNetwork(41,2);
        assertEquals(1,util.getNetworkTypeOfSocket(40));
        assertEquals(2,util.getNetworkTypeOfSocket(41));
        // Fd 42 was never bound, so it answers 0.
        assertEquals(0,util.getNetworkTypeOfSocket(42));
        phone.wifi(false);
        // Losing wifi drops the fd 40 binding and leaves the cellular one.
        assertEquals(0,util.getNetworkTypeOfSocket(40));
        assertEquals(2,util.getNetworkTypeOfSocket(41));
    }

    @Test
    public void reportsPresence(){
        phone.cellular(true);
        // Only cellular is up: -33 and -44 give 2, -55 gives 0; with wifi added, -33 gives 3 and
        // -55 gives 1.
        assertEquals(2,util.getNetworkTypeOfSocket(-33));
        assertEquals(2,util.getNetworkTypeOfSocket(-44));
        assertEquals(0,util.getNetworkTypeOfSocket(-55));
        phone.wifi(true);
        assertEquals(3,util.getNetworkTypeOfSocket(-33));
        assertEquals(1,util.getNetworkTypeOfSocket(-55));
    }

    @Test
    public void readsTheMobileDataSetting(){
        phone.mobileData(true);
        // 2 when the setting is on, 0 when off.
        assertEquals(2,util.isMobileDataEnabled());
        phone.mobileData(false);
        assertEquals(0,util.isMobileDataEnabled());
    }

    @Test
    public void availableNetworksFollowTheDataSettingWhereItDisagrees(){
        phone.wifi(true);
        phone.mobileData(true);
        util.bindSocketToNetwork(40,1);
        // No cellular network was announced, yet the data setting being on gives 3; asking twice
        // and binding a socket change nothing.
        assertEquals(3,util.getAvailableNetwork());
        assertEquals(3,util.getAvailableNetwork());
        assertEquals(1,util.getNetworkTypeOfSocket(40));
        bothUp();
        assertEquals(3,util.getAvailableNetwork());
        phone.mobileData(false);
        // The setting off gives 1 even though cellular is up.
        assertEquals(1,util.getAvailableNetwork());
    }

    @Test
    public void pingerReportsWhatItReaches() throws Exception{
        bothUp();
        try(ServerSocket server=Phone.pingServer()){
            startPinger();
            assertTrue(Phone.await(()->util.getAvailableNetwork()==3));
        }
        phone.wifi(false);
        // Wifi is down and the listener closed, yet while the pinger runs it still reports 3; once
        // stopped, presence gives 2.
        assertEquals(3,util.getAvailableNetwork());
        util.getNetworkTypeOfSocket(-22);
        pinging=false;
        assertEquals(2,util.getAvailableNetwork());
    }

    @Test
    public void pingerReportsNothingItCannotReach() throws Exception{
        bothUp();
        // -22 answers 22 here, where no pinger runs.
        assertEquals(22,util.getNetworkTypeOfSocket(-22));
        startPinger();
        // No listener on port 80, so the pinger reaches nothing and reports 0; once stopped,
        // presence gives 3 again.
        assertEquals(0,util.getAvailableNetwork());
        util.getNetworkTypeOfSocket(-22);
        pinging=false;
        assertEquals(3,util.getAvailableNetwork());
        // Still the two callbacks from init: starting and stopping the pinger leaves none
        // registered.
        assertEquals(2,shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
    }

    private void startPinger() throws InterruptedException{
        util.getNetworkTypeOfSocket(-11);
        pinging=true;
        phone.wifi(true);
        phone.cellular(true);
        phone.tick(600);
    }

    @Test
    public void measuresDelaysOverBothNetworks() throws Exception{
        bothUp();
        try(ServerSocket server=Phone.pingServer()){
            util.pingServer("127.0.0.1");
            // getDelayInfo is JSON with wifiDelay and mobileDelay; this waits for the cellular
            // one, then checks wifi.
            assertTrue(Phone.await(()->new JSONObject(util.getDelayInfo()).getLong("mobileDelay")>0));
            assertTrue(new JSONObject(util.getDelayInfo()).getLong("wifiDelay")>0);
        }
    }

    @Test
    public void delaysStayUnknownWhenNothingAnswers() throws Exception{
        bothUp();
        // The threads alive before pingServer; the wait ends once every thread it started has
        // finished.
        Set<Thread> before=Thread.getAllStackTraces().keySet();
        util.pingServer("127.0.0.1");
        assertTrue(Phone.await(()->before.containsAll(Thread.getAllStackTraces().keySet())));
        // Both connects failed, so both delays stay -1.
        assertEquals("{\"wifiDelay\":-1,\"mobileDelay\":-1}",util.getDelayInfo());
    }

    @Test
    public void switchesTheLogOffAndOn(){
        // -77 switches the NETWORKUTIL log off and -66 back on.
        util.getNetworkTypeOfSocket(-77);
        ShadowLog.reset();
        util.getAvailableNetwork();
        assertTrue(ShadowLog.getLogsForTag("NETWORKUTIL").isEmpty());
        util.getNetworkTypeOfSocket(-66);
        util.getAvailableNetwork();
        assertFalse(ShadowLog.getLogsForTag("NETWORKUTIL").isEmpty());
    }
}
