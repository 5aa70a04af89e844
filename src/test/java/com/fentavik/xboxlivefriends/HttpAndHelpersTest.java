/*
 * Runs the app's HTTP clients, image downloader, sign-in store, range helpers, animation helpers,
 * tracking threads and collection helpers under Robolectric against a loopback HttpServer. Before
 * each test, startServer binds a free port and installs one handler. The handler keeps shared
 * fields: a per-path hit count, plus the headers and body of the last request. Tests read these
 * after each call to see what was sent and how often it was retried. Each path /NNN answers with
 * status NNN and the same UTF-8 body, so status mapping and retry counts can be asserted exactly.
 * Small reflection helpers reach classes the tests cannot name directly.
 */
package com.fentavik.xboxlivefriends;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import animation.AnimUtils;
import animation.ChildrenAlphaProperty;
import app.http.HttpGetClient;
import app.http.HttpHeader;
import app.http.HttpPostClient;
import app.imageloader.PreferenceStore;
import app.net.ImageDownloader;
import app.network.InvalidResponseException;
import app.network.NoConnectionException;
import app.network.TooManyRequestsException;
import app.network.UnauthorizedException;
import app.ranges.IntProgression;
import app.widget.ListHelper;
import app.widget.MapHelper;
import com.fentavik.xboxlivefriends.lite.R;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import signin.SignInStore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HttpAndHelpersTest {

    /**
     * The umlaut, the sharp s and the check mark are non-ASCII, so any body encoded or decoded as
     * something other than UTF-8 shows up as a mismatch.
     */
    private static final String TEXT = "Grüße ✓";
    /**
     * Written by the server's handler thread and read by the test thread, hence concurrent; merge
     * counts requests per path, so three requests to /500 leave the value 3.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Volatile because the handler thread writes it and the test thread reads it after the client
     * call returns; only the latest request is kept.
     */
    private volatile Headers lastHeaders;
    private volatile String lastBody;
    private Application app;
    private HttpServer server;
    private String base;

    /** Answers /NNN with status NNN; /img fails with 500 while its query holds an '&'. */
    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the status is chosen, so requests that get an error status still
            // count toward the retry totals.
            hits.merge(path, 1, Integer::sum);
            lastHeaders = exchange.getRequestHeaders();
            // The request body is read in full before answering; for a GET it is empty.
            lastBody = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] body = TEXT.getBytes(UTF_8);
            // For any other path, the digits after the slash become the status, e.g. "/429" gives
            // 429.
            int status = path.equals("/img") ? (exchange.getRequestURI().getQuery().contains("&") ? 500 : 200)
                    : Integer.parseInt(path.substring(1));
            // The fixed length of TEXT's bytes is sent as Content-Length, so error responses carry
            // the same body as successful ones.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, since port 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getReturnsUtf8BodyWithTheFixedHeadersAndMapsErrorStatuses() throws IOException {
        HttpGetClient client = new HttpGetClient();
        List<HttpHeader> headers = List.of(new HttpHeader("Authorization", "token"));
        // With the debug log on, each request's headers are logged, the token masked.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This preference turns on the debug log; the log file is written under external storage,
        // which is why the permission is granted first.
        PreferenceStore.putBoolean(app, app.getString(R.string.pref_debug_log), true);

        assertEquals(TEXT, client.executeGet(app, base + "/200", headers, true));
        assertEquals("token", lastHeaders.getFirst("Authorization"));
        // The log lives at a fixed folder and file name under the external storage directory.
        String log = Files.readString(new File(Environment.getExternalStorageDirectory(), "XboxLiveFriendsWidgetLite/logfile.txt").toPath());
        // The log text is the assertion message, so a failure shows what was written; the header
        // must appear masked and the raw value nowhere.
        assertTrue(log, log.contains("Authorization:***") && !log.contains("token"));
        // These three headers are checked after a call that passed only Authorization, so the
        // client adds them itself.
        assertEquals("XboxServicesAPI/2016.06.0.0", lastHeaders.getFirst("User-Agent"));
        assertEquals("Android.AndroidPhone", lastHeaders.getFirst("X-UserAgent"));
        assertEquals("application/json", lastHeaders.getFirst("Content-Type"));

        // Null headers are accepted; each error status maps to its own exception type.
        assertThrows(UnauthorizedException.class, () -> client.executeGet(app, base + "/401", null, true));
        assertThrows(TooManyRequestsException.class, () -> client.executeGet(app, base + "/429", null, true));
        assertThrows(InvalidResponseException.class, () -> client.executeGet(app, base + "/500", null, true));
        // Map equality ignores the map type. /500 has three hits while /401 and /429 have one
        // each, so GET retries a 500 twice before throwing but throws at once on 401 and 429.
        assertEquals(Map.of("/200", 1, "/401", 1, "/429", 1, "/500", 3), hits);
    }

    @Test
    public void postSendsItsBodyAndRetriesEveryStatusBut401() {
        HttpPostClient client = new HttpPostClient();

        // The JSON body holds TEXT, so the equality on lastBody checks UTF-8 encoding of the
        // request as well as the response.
        assertEquals(TEXT, client.executePost(app, base + "/200", null, "{\"a\":\"" + TEXT + "\"}", true));
        assertEquals("{\"a\":\"" + TEXT + "\"}", lastBody);
        // executePost adds this fixed correlation header, and a JSON content type, on its own.
        assertEquals("3422985001656178887", lastHeaders.getFirst("X-ClientCorrelationId"));
        assertEquals("application/json", lastHeaders.getFirst("Content-Type"));
        // The raw variant takes the caller's Content-Type and sends the form body unchanged.
        assertEquals(TEXT, client.executePostRaw(app, base + "/200",
                List.of(new HttpHeader("Content-Type", "application/x-www-form-urlencoded")), "a=1&b=" + TEXT, true));
        assertEquals("a=1&b=" + TEXT, lastBody);
        // lastHeaders is now from the raw post, which sends no X-UserAgent.
        assertNull(lastHeaders.getFirst("X-UserAgent"));

        assertThrows(UnauthorizedException.class, () -> client.executePost(app, base + "/401", null, "", true));
        // Unlike GET, POST maps 429 to InvalidResponseException.
        assertThrows(InvalidResponseException.class, () -> client.executePost(app, base + "/429", null, "", true));
        // Two hits on /200 come from the two successful posts; three on /429 show POST retries 429
        // twice, while 401 gets no retry.
        assertEquals(Map.of("/200", 2, "/401", 1, "/429", 3), hits);
    }

    @Test
    public void withoutAConnectionNothingIsSent() {
        // Robolectric reports a disconnected Wi-Fi network as active, so the clients' connection
        // check fails.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));

        assertThrows(NoConnectionException.class, () -> new HttpGetClient().executeGet(app, base + "/200", null, true));
        assertThrows(NoConnectionException.class, () -> new HttpPostClient().executePost(app, base + "/200", null, "", true));
        assertNull(new ImageDownloader().downloadBytes(app, base + "/200", false));
        // No hit was recorded at all, so the check happens before any request is opened.
        assertTrue(hits.isEmpty());
    }

    @Test
    public void downloadBytesReturnsTheBodyOfA200AndNullOtherwise() {
        ImageDownloader downloader = new ImageDownloader();
        // The query holds an '&', so the first request gets 500. Yet the body comes back after
        // exactly two hits, so the downloader's second request carried a query without '&'.
        assertArrayEquals(TEXT.getBytes(UTF_8), downloader.downloadBytes(app, base + "/img?w=1&h=1", false));
        assertEquals(2, (int) hits.get("/img"));
        // A non-200 status yields null, not an exception.
        assertNull(downloader.downloadBytes(app, base + "/404", false));
    }

    @Test
    public void signInStoreParsesTheStoredDefaultAccount() {
        SignInStore signIn = SignInStore.getInstance(app);
        // With no stored preferences there is no default account.
        assertNull(signIn.getDefaultAccount());
        // Stores the default account id under one key and that account's JSON under
        // "googleSignInAccount:" plus the id; commit writes synchronously, so the next read sees
        // it.
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "42")
                .putString("googleSignInAccount:42", "{\"id\":\"42\"}").commit();
        assertNotNull(signIn.getDefaultAccount());
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("googleSignInAccount:42", "not json").commit();
        // Malformed JSON for the stored account gives null rather than an exception.
        assertNull(signIn.getDefaultAccount());
    }

    @Test
    public void rangesCoerceAndIterate() throws Exception {
        // coerceAtLeast(3, 5) lifts 3 to 5 and coerceAtMost(9, 5) lowers 9 to 5; coerceIn clamps
        // to [1, 5], giving 1 for 0 and 5 for 7.
        assertEquals(5, ranges("coerceAtLeast", 3, 5));
        assertEquals(5, ranges("coerceAtMost", 9, 5));
        assertEquals(1, ranges("coerceIn", 0, 1, 5));
        assertEquals(5, ranges("coerceIn", 7, 1, 5));
        // coerceIn with a minimum above its maximum throws; ranges unwraps the reflective wrapper
        // so the IllegalArgumentException itself reaches assertThrows.
        assertThrows(IllegalArgumentException.class, () -> ranges("coerceIn", 3, 5, 1));

        // until(5, 2) counts down and includes 2; rangeUntil(2, 5) counts up and leaves out 5.
        assertEquals(List.of(5, 4, 3, 2), values((IntProgression) ranges("until", 5, 2)));
        assertEquals(List.of(2, 3, 4), values((IntProgression) ranges("rangeUntil", 2, 5)));
        assertTrue(((IntProgression) ranges("rangeUntil", 3, 3)).isEmpty());
        // Empty because no int lies below Integer.MIN_VALUE; equal bounds give an empty range too.
        assertTrue(((IntProgression) ranges("rangeUntil", 0, Integer.MIN_VALUE)).isEmpty());
        assertEquals(List.of(), values((IntProgression) ranges("rangeUntil", 3, 3)));
        // Start 1, end 6, step 2 gives 1, 3, 5, so the last value is 5, since 7 would pass the
        // end.
        IntProgression odd = new IntProgression(1, 6, 2);
        assertEquals(5, odd.getLast());
        assertEquals(List.of(1, 3, 5), values(odd));
    }

    @Test
    public void animUtilsInterpolateAndChildrenAlphaReachesEveryChild() {
        // 10 + 0.25 × (20 − 10) = 12.5.
        assertEquals(12.5f, AnimUtils.lerp(10, 20, 0.25f), 0f);
        // Input 3 lies halfway between 2 and 4, so the result is halfway between 0 and 10, which
        // is 5. Inputs outside [2, 4] clamp to 0 or to 10.
        assertEquals(5f, AnimUtils.lerpClamped(0, 10, 2, 4, 3), 0f);
        assertEquals(0f, AnimUtils.lerpClamped(0, 10, 2, 4, 1), 0f);
        assertEquals(10f, AnimUtils.lerpClamped(0, 10, 2, 4, 5), 0f);
        // 0.25 × 10 = 2.5 gives 3, so lerpInt rounds rather than truncating.
        assertEquals(3, AnimUtils.lerpInt(0, 10, 0.25f));
        assertEquals(0.3f, AnimUtils.LINEAR_INTERPOLATOR.getInterpolation(0.3f), 0.001f);
        // A decelerate curve at 0.5 yields 0.75, i.e. 1 − (1 − 0.5)².
        assertEquals(0.75f, AnimUtils.DECELERATE_INTERPOLATOR.getInterpolation(0.5f), 0.001f);
        // The curves are checked only for which side of the diagonal they fall on at one point.
        assertTrue(AnimUtils.FAST_OUT_SLOW_IN_INTERPOLATOR.getInterpolation(0.1f) < 0.1f);
        assertTrue(AnimUtils.FAST_OUT_SLOW_IN_INTERPOLATOR.getInterpolation(0.5f) > 0.5f);
        assertTrue(AnimUtils.LINEAR_OUT_SLOW_IN_INTERPOLATOR.getInterpolation(0.1f) > 0.1f);
        assertTrue(AnimUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR.getInterpolation(0.5f) < 0.5f);

        FrameLayout group = new FrameLayout(app);
        group.addView(new View(app));
        group.addView(new View(app));
        // Fresh children have alpha 1, and the property reads back 1.
        assertEquals(1f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);
        // Setting the property writes the same alpha to every child, as the two child checks below
        // show.
        ChildrenAlphaProperty.CHILDREN_ALPHA.set(group, 0.4f);
        assertEquals(0.4f, ChildrenAlphaProperty.CHILDREN_ALPHA.get(group), 0f);
        assertEquals(0.4f, group.getChildAt(0).getAlpha(), 0f);
        assertEquals(0.4f, group.getChildAt(1).getAlpha(), 0f);
    }

    /** The tracking classes are package-private: they are reached through reflection. */
    @Test
    public void trackingTimesOutUnlessCountedDownAndSendsTheBeacon() throws Exception {
        Object tracker = create("app.tracking.Tracker");
        // Two watchers share the tracker, one with 50 ms and one with 60000 ms. join returns at
        // once on a thread never started, so late's timedOut can be true only if the watcher runs
        // once constructed.
        Thread late = (Thread) create("app.tracking.TimeoutWatcher", tracker, 50L);
        Thread early = (Thread) create("app.tracking.TimeoutWatcher", tracker, 60000L);
        ((CountDownLatch) field(early, "latch")).countDown();
        // Each join waits at most 10 seconds so a hung watcher cannot stall the suite.
        late.join(10000);
        early.join(10000);
        assertTrue((Boolean) field(late, "timedOut"));
        // The latch was counted down before the 60000 ms wait ran out, so this watcher does not
        // report a timeout.
        assertFalse((Boolean) field(early, "timedOut"));

        // The beacon host is fixed: every connection is routed to the local server, and the URL asked for is kept.
        List<URI> asked = new ArrayList<>();
        // Kept so the finally block can restore it; otherwise every later connection in the JVM
        // would go to this test's proxy.
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                // Every connection is sent through an HTTP proxy at the local server, so nothing
                // leaves the machine.
                return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("a", "1");
            // A space is included to check that parameter values are percent-encoded.
            params.put("b", "x y");
            ((Thread) create("app.tracking.BeaconSender", tracker, params)).run();
        } finally {
            ProxySelector.setDefault(previous);
        }
        // Exactly one URI was asked for. The parameters follow the fixed id in insertion order,
        // which the LinkedHashMap preserves, and the space appears as %20.
        assertEquals(List.of(URI.create("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps&a=1&b=x%20y")), asked);
    }

    @Test
    public void listAndMapHelpersKeepTheirArguments() {
        // Both helpers keep every argument: listOf keeps the order, and mapOf pairs each key with
        // the value after it.
        assertEquals(List.of("a", "b", "c"), ListHelper.listOf("a", "b", "c"));
        assertEquals(Map.of("k1", 1, "k2", 2), MapHelper.mapOf("k1", 1, "k2", 2));
    }

    private static Object ranges(String name, Object... args) throws Exception {
        // The first declared method with the given name and argument count is taken; reflection
        // unboxes the Integer arguments into int parameters.
        for (Method m : Class.forName("app.ranges.RangesKt").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // The target's own exception is rethrown so callers can assert on its real
                    // type.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object create(String className, Object... args) throws Exception {
        // Takes the first declared constructor; newInstance unboxes arguments such as 50L into
        // long parameters.
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, not its superclasses such as
        // Thread.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static List<Integer> values(Iterable<Integer> progression) {
        List<Integer> values = new ArrayList<>();
        // Draining the progression by iteration lets its values be compared to a List.
        for (int value : progression) values.add(value);
        return values;
    }
}
