/*
 * Robolectric shadow for libcore.io.IoUtils, giving two static methods JVM bodies.
 */
package com.netease.qa.dualnetwork;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a part of the Android host, not of this library: libcore.io.IoUtils.setFdOwner and
 * acquireRawFd, which ParcelFileDescriptor's adoptFd and detachFd call, reach
 * FileDescriptor.getOwnerId$, which the JVM lacks. The JVM tracks no fd owners, so setFdOwner has
 * nothing to do; acquireRawFd, like Android's, hands back the raw fd and clears it from the
 * FileDescriptor, so the descriptor stays open for its owner.
 */
@Implements(className="libcore.io.IoUtils",isInAndroidSdk=false)
public class ShadowIoUtils {
    @Implementation
    protected static void setFdOwner(FileDescriptor fd,Object owner){
    }

    @Implementation
    protected static int acquireRawFd(FileDescriptor fd){
        int rawFd=ReflectionHelpers.getField(fd,"fd");
        ReflectionHelpers.setField(fd,"fd",-1);
        return rawFd;
    }
}
