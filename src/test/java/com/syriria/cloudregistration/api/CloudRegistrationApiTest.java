/*
 * Exercises CloudRegistrationApi against the local HTTPS CloudServiceStub: a refused password and
 * second factor, no listener, a 503 with an empty body, a bad bearer token, a serial owned by
 * another account, and the per-kind listings of registered devices. startCloud runs before each
 * test; it reuses a running stub together with the device owners it already holds, and clears the
 * 503 mode that errorWithEmptyBodyIsUnavailable turns on.
 */
package com.syriria.cloudregistration.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syriria.cloudregistration.QrCode;
import com.syriria.cloudregistration.Registration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudServiceStub;

@RunWith(RobolectricTestRunner.class)
public class CloudRegistrationApiTest {

    private static final String SERVICE = "https://service.example";

    @Before
    public void startCloud() throws Exception {
        CloudServiceStub.start();
    }

    private static ArrayList<QrCode> codes(String... serials) {
        ArrayList<QrCode> codes = new ArrayList<>();
        for (String serial : serials) {
            codes.add(new QrCode("PROG#:" + serial));
        }
        return codes;
    }

    private static Registration register(CloudRegistrationApi api, String user, String... serials) throws Exception {
        // Asks the same api object for a fresh token on every call, so each registration logs in
        // first.
        return api.register(user, api.getAuthenticationToken(), "HQ", "Canada", "UTC", "45.1", "-75.9", codes(serials));
    }

    @Test
    public void wrongPasswordAndWrongSecurityCodeAreRefused() throws Exception {
        IOException wrong = assertThrows(IOException.class,
                () -> new CloudRegistrationApi(SERVICE, "engineer@example.com", "nope").getAuthenticationToken());
        // The api gives its own message here rather than the stub's error_description for a wrong
        // password.
        assertEquals("Unable to authenticate the user credentials.", wrong.getMessage());

        CloudRegistrationApi secure = new CloudRegistrationApi(SERVICE, "secure@example.com", "securepass");
        // An account with a security code gets TWO_FACTOR_REQUIRED instead of a token, and
        // "000000" is not its code.
        assertEquals(CloudRegistrationApi.TWO_FACTOR_REQUIRED, secure.getAuthenticationToken());
        IOException code = assertThrows(IOException.class, () -> secure.getTwoFactorAuthenticationToken("000000"));
        assertEquals("Unable to authenticate the user credentials.", code.getMessage());
    }

    @Test
    public void noServiceListening() {
        // Nothing listens on port 1, so the connection is refused and surfaces as ConnectException
        // rather than as a message from the api.
        assertThrows(ConnectException.class,
                () -> new CloudRegistrationApi("https://localhost:1", "engineer@example.com", "fieldpass").getAuthenticationToken());
    }

    @Test
    public void errorWithEmptyBodyIsUnavailable() throws Exception {
        CloudRegistrationApi api = new CloudRegistrationApi(SERVICE, "engineer@example.com", "fieldpass");
        // The token is taken before the outage, so the later register call fails for the 503 and
        // not for a missing token.
        String token = api.getAuthenticationToken();
        CloudServiceStub.unavailable();
        String unavailable = "Service is temporarily unavailable, please try again later.";
        // A 503 with an empty body turns into the same unavailable message for log in, second
        // factor and registration.
        assertEquals(unavailable, assertThrows(IOException.class, api::getAuthenticationToken).getMessage());
        assertEquals(unavailable, assertThrows(IOException.class, () -> api.getTwoFactorAuthenticationToken("246810")).getMessage());
        assertEquals(unavailable, assertThrows(IOException.class,
                () -> api.register("engineer@example.com", token, "HQ", "", "", "", "", codes("SW0003"))).getMessage());
    }

    @Test
    public void registrationWithBadTokenIsRefused() {
        CloudRegistrationApi api = new CloudRegistrationApi(SERVICE, "engineer@example.com", "fieldpass");
        IOException refused = assertThrows(IOException.class,
                () -> api.register("engineer@example.com", "not-a-token", "HQ", "", "", "", "", codes("SW0003")));
        assertEquals("The access token is missing or not valid.", refused.getMessage());
    }

    @Test
    public void refusedSerialGivesItsReason() throws Exception {
        // Another account registers SW0002 first, so the next request succeeds only partly, and
        // each failure reads "serial - reason".
        register(new CloudRegistrationApi(SERVICE, "other@example.com", "otherpass"), "other@example.com", "SW0002");
        Registration registration = register(new CloudRegistrationApi(SERVICE, "engineer@example.com", "fieldpass"),
                "engineer@example.com", "SW0002", "SW0003");
        assertEquals(List.of("SW0003"), registration.getSuccess());
        assertEquals(List.of("SW0002 - The device is registered to another account."), registration.getFailed());
    }

    @Test
    public void registeredAccessPointsAndSwitchesAreListed() throws Exception {
        CloudRegistrationApi api = new CloudRegistrationApi(SERVICE, "engineer@example.com", "fieldpass");
        Registration registration = register(api, "engineer@example.com", "AP0080", "SW0004");
        // When no device fails, getFailed gives null rather than an empty list.
        assertNull(registration.getFailed());
        String token = api.getAuthenticationToken();
        ArrayList<String> aps = api.getRegisteredAps(token);
        ArrayList<String> switches = api.getRegisteredSwitches(token);
        assertTrue(aps.contains("AP0080") && !aps.contains("SW0004"));
        assertTrue(switches.contains("SW0004") && !switches.contains("AP0080"));
        // Unlike register at 362, a listing with a bad token gives an empty list instead of
        // throwing.
        assertEquals(0, api.getRegisteredAps("not-a-token").size());
    }
}
