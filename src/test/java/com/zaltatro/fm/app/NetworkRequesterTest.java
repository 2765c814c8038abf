/*
 * Checks the request path that the poll client shares with NetworkRequester. A program fetch for
 * two keys is sent as one joined path and parses both stations in the order they were asked. A
 * request the server refuses throws IOException and never reaches the callback.
 */
package com.zaltatro.fm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.poll.RadioPollClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import fmserver.FmServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequesterTest extends FmTestBase {

    /** sendRequest as the poll client joins it: REQUEST_URL plus the segments, the bytes to the callback. */
    @Test
    public void sendRequestHandsTheBodyToTheCallbackOrThrows() throws Exception {
        RadioPollClient client = new RadioPollClient(RuntimeEnvironment.getApplication());
        // The stations come back in the order of the keys asked, so index 1 holds 2001.
        ArrayList<RadioEntry> programs = client.fetchPrograms(new ArrayList<Long>(Arrays.asList(1003L, 2001L))).getPrograms();
        assertEquals(2, programs.size());
        assertEquals(2001, programs.get(1).getRadioId());
        assertEquals("北京新闻广播", programs.get(1).getName());
        assertTrue(FmServer.received.contains("/v7/program_list/1003*2001"));

        final String[] got = { null };
        // The callback is an inner class of the client, so it is made through client.new. It
        // stores the body in a one-slot array because an anonymous class can only capture final
        // locals.
        NetworkRequester.ResponseCallback callback = client.new ResponseCallback() {
            @Override
            public void onResponse(byte[] response) {
                got[0] = new String(response);
            }
        };
        try {
            // v7/nothing has no answer on the server, so sendRequest throws before any bytes reach
            // the callback.
            client.sendRequest(client.new GetRequest(new ArrayList<String>(Arrays.asList("v7", "nothing"))), callback);
            fail("a refused answer throws");
        } catch (java.io.IOException expected) {
        }
        assertNull("the callback is not called on failure", got[0]);
    }
}
