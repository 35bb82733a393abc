package com.garrevan.base.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Server;
import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** BaseRequest's success/error rules and file downloads against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {

    private static final String ERRORS = "{\"10001\":\"账号不存在\"}";

    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        Global.context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Constant.BASE_PATH = Environment.getExternalStorageDirectory().getPath() + "/garrevan";
        Constant.SOFT_PATH = Constant.BASE_PATH + "/cloudWindow";
        new File(Constant.SOFT_PATH).mkdirs();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v2.0/app/error/317/md5", ex -> reply(ex, "application/json", "{\"code\":0,\"md5\":\"" + Util.md5(ERRORS, 32) + "\"}", null));
        server.createContext("/v2.0/app/error/317/file", ex -> reply(ex, "application/octet-stream", ERRORS, "attachment; filename=\"errors.json\""));
        server.createContext("/v2.0/app/ok", ex -> reply(ex, "application/json;charset=utf-8", "{\"code\":0,\"v\":1}", null));
        server.createContext("/v2.0/app/plain", ex -> reply(ex, "text/plain", "{\"v\":2}", null));
        server.createContext("/v2.0/app/flag", ex -> reply(ex, "application/json", "{\"success\":1}", null));
        server.createContext("/v2.0/app/bad", ex -> reply(ex, "application/json", "{\"code\":10001}", null));
        server.createContext("/v2.0/app/other", ex -> reply(ex, "application/json", "{\"errorcode\":\"777\",\"success\":0}", null));
        server.start();
        Server.httpServer = "http://127.0.0.1:" + server.getAddress().getPort();
        Server.httpServer_V20 = Server.httpServer + "/v2.0";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, String body, String disposition) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", type);
        if (disposition != null) {
            ex.getResponseHeaders().add("Content-Disposition", disposition);
        }
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static class Probe extends BaseRequest {
        JSONObject success;
        boolean failed;

        Probe(String url) {
            this.url = url;
            this.needLogin = false;
        }

        @Override
        protected void onSuccess(JSONObject response) {
            success = response;
        }

        @Override
        protected void onFail() {
            failed = true;
        }
    }

    private static Probe send(String url) {
        Probe p = new Probe(url);
        HttpHelper.sendRequest(p);
        return p;
    }

    /** The error file is checked by md5, downloaded as a named file, and then explains codes. */
    @Test
    public void errorCodesAreDownloadedAndExplainFailures() throws Exception {
        assertEquals("未知错误(10001)", Errors.instance().getError(10001));

        ErrorCodeMd5Request md5 = new ErrorCodeMd5Request("317");
        HttpHelper.sendRequest(md5);
        long end = System.currentTimeMillis() + 5000;
        File file = new File(Constant.SOFT_PATH, Errors.ERROR_FILE_NAME);
        while (!file.exists() || !"账号不存在".equals(Errors.instance().getError("10001"))) {
            assertTrue("error file not loaded", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }

        Probe bad = send("/bad");
        assertTrue(bad.failed);
        assertEquals("账号不存在", bad.getError());
        assertEquals("未知错误(null)", Errors.instance().getError(null));
    }

    /** Success: code 0, success 1, or neither field; otherwise code/errorcode is the failure. */
    @Test
    public void responsesFollowTheSuccessRules() {
        assertEquals(1, send("/ok").success.optInt("v"));
        assertEquals(2, send("/plain").success.optInt("v"));
        assertFalse(send("/flag").failed);
        Probe other = send("/other");
        assertTrue(other.failed);
        assertEquals("未知错误(777)", other.getError());

        Probe offline = new Probe("/ok");
        offline.setNeedLogin(true);
        Global.isConnected = false;
        HttpHelper.sendRequest(offline);
        assertEquals(Util.getString(com.garrevan.base.R.string.tip_server_unconnect), offline.getError());
        assertEquals(null, offline.success); // refused before it is sent
    }
}
