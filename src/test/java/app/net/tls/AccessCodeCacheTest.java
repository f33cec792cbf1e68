package app.net.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccessCodeCacheTest {
    @Test
    public void codeIsKeptPerScopeAndAuthCodeUntilCleared() throws Exception {
        boolean ipv4 = false;
        for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress ip : Collections.list(item.getInetAddresses())) {
                ipv4 |= ip instanceof Inet4Address && !ip.isLoopbackAddress();
            }
        }
        assumeTrue("the cache key holds the local IPv4 address", ipv4);
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(AccessCodeCache.verifyAccessCode(context, "login", "auth1", "code1"));
        assertFalse(AccessCodeCache.verifyAccessCode(context, "login", "auth2", "null"));
        assertEquals("code1", AccessCodeCache.readAccessCode(context, "login", "auth1"));
        assertEquals("", AccessCodeCache.readAccessCode(context, "login", "auth2"));

        AccessCodeCache.clearAccessCodes(context);
        assertEquals("", AccessCodeCache.readAccessCode(context, "login", "auth1"));
    }
}
