/*
 * Overrides Robolectric's ShadowLinux so that dup hands back the very descriptor it received;
 * every other call falls through to the inherited shadow.
 */
package com.prinetro.style_transfer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/**
 * The host's libcore.io.Linux.dup returns null, so ExifInterface can't read a file descriptor;
 * here it hands back the descriptor itself, the rest as Robolectric's own shadow does
 * (robolectric.properties names this one).
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinux extends org.robolectric.shadows.ShadowLinux {

    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) {
        // Caller and callee end up sharing one open descriptor object.
        return fd;
    }
}
