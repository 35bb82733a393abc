package com.garrevan.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the stand-ins' TCP servers: listens on 127.0.0.1 only (port 0 = ephemeral) and serves
 * each accepted link on its own thread until {@link #close()}.
 */
public abstract class TcpServer {
    private final ServerSocket server;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    protected TcpServer(int port, String name) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this::acceptLoop, name);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket s = server.accept();
                links.add(s);
                Thread t = new Thread(() -> {
                    try {
                        serve(s);
                    } catch (IOException e) {
                        // link closed
                    } finally {
                        links.remove(s);
                        closeQuietly(s);
                    }
                }, "link-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Serves one link; returns or throws when it ends. */
    protected abstract void serve(Socket s) throws IOException;

    public void close() {
        closed = true;
        closeQuietly(server);
        for (Socket s : links) {
            closeQuietly(s);
        }
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
