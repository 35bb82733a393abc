package com.garrevan.base.util;

import static org.junit.Assert.assertEquals;

import com.garrevan.base.domain.MailSenderInfo;
import com.garrevan.base.manager.NetLogManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Mail sending and the remote log stream. */
@RunWith(RobolectricTestRunner.class)
public class MailAndLogTest {

    @Test
    public void textMailReachesTheSmtpServer() throws Exception {
        // Port 0 lets GreenMail take a free port, which the mail info then reads back, so no fixed
        // SMTP port is needed.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            MailSenderInfo info = new MailSenderInfo();
            info.setMailServerHost("127.0.0.1");
            info.setMailServerPort(String.valueOf(smtp.getSmtp().getPort()));
            info.setFromAddress("app@garrevan.example");
            info.setToAddress("service@garrevan.example");
            info.setSubject("反馈");
            info.setContent("热水器不加热");
            SendEmailUtil.sendText(info);

            assertEquals(1, smtp.getReceivedMessages().length);
            assertEquals("反馈", smtp.getReceivedMessages()[0].getSubject());
            // The body is read as a plain String; trim drops any line ending added in transport,
            // so only the text itself is compared.
            assertEquals("热水器不加热", ((String) smtp.getReceivedMessages()[0].getContent()).trim());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void remoteLogLinesStreamToTheLogHost() throws Exception {
        // NetLogManager must connect to 12345 on the host given to init; one queued connection is
        // all the log stream opens.
        try (ServerSocket host = new ServerSocket(12345, 1, InetAddress.getByName("127.0.0.1"))) {
            // Without a timeout, a log stream that never connects would hang accept forever
            // instead of failing after 5 seconds.
            host.setSoTimeout(5000);
            NetLogManager.instance().init("127.0.0.1");
            Log.e("Conn", "掉线", true);
            Log.i("Dev", "上线", true);
            // With false the line is kept local; only the first two lines are read from the host.
            Log.i("Dev", "本地", false);
            try (Socket s = host.accept()) {
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                assertEquals("Conn: 掉线", in.readLine());
                assertEquals("Dev: 上线", in.readLine());
            }
        } finally {
            // Runs in finally so the log thread is stopped even when an assertion above fails.
            NetLogManager.instance().stopThread();
        }
    }
}
