/*
 * Checks DelegatingRemoteClient against a local ContentServer that is started before and stopped
 * after each test: signing and verifying, asynchronous callbacks, and how an HTTP error surfaces.
 */
package app.net.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.net.api.callback.FetchCallback;
import app.net.api.model.BookListRequest;
import app.net.api.model.BookListResponse;
import app.net.api.model.SignPayload;
import app.net.api.model.TokenRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * A fresh server per test instance; start returns the base url the clients use.
     */
    private final ContentServer server = new ContentServer();
    private String base;

    @Before
    public void start() throws Exception {
        base = server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private ApiService client(String baseUrl) {
        return new DelegatingRemoteClient(RuntimeEnvironment.getApplication(), baseUrl, null);
    }

    @Test
    public void signedPayloadVerifiesAndOtherSignatureDoesNot() throws Exception {
        ApiService client = client(base);
        // The assertion below relies on an empty SignPayload being signed as the text {}.
        String signature = client.sign(new SignPayload());
        assertTrue(client.verify("{}", signature));
        // One extra character is enough to break the signature.
        assertFalse(client.verify("{}", signature + "0"));
    }

    @Test
    public void asyncCallAnswersOnAnotherThread() throws Exception {
        // Either callback counts down, so a failure also ends the wait and is then shown by the
        // message of the type assertion.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Object> answer = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();
        client(base).bookListAsync(new BookListRequest(), new FetchCallback<BookListRequest, BookListResponse>() {
            @Override
            public void onSuccess(BookListRequest request, BookListResponse response) {
                answer.set(response);
                thread.set(Thread.currentThread());
                done.countDown();
            }

            @Override
            public void onFailure(BookListRequest request, Exception e) {
                answer.set(e);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof BookListResponse);
        // The success callback must not run on the test's own thread.
        assertNotSame(Thread.currentThread(), thread.get());
    }

    @Test
    public void callTheServerDoesNotServeFails() throws Exception {
        try {
            // The base path is served but /missing is not, so the server's 404 must come back as a
            // FetchFailure carrying that code.
            client(base + "/missing").accessToken(new TokenRequest());
            fail();
        } catch (FetchFailure e) {
            assertEquals(404, e.code);
        }
        // The same call against the base url succeeds, so the failure came from the path alone.
        assertNotNull(client(base).accessToken(new TokenRequest()));
    }
}
