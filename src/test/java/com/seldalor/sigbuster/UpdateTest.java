/*
 * Runs SigBuster with -u in a child JVM whose HTTP proxy settings point at a local server, so the
 * update requests reach that server. The first test serves a folder through
 * stubs/UpdateServer.java. It checks that each database is replaced byte for byte and then used,
 * and that a database the server can't give leaves the old one in use. The second test answers
 * with a cut-off body and checks that the old database survives unchanged.
 */
package com.seldalor.sigbuster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * -u against the stand-in update server in stubs/, reached through the JVM's proxy settings.
 */
public class UpdateTest {

    @Test
    public void updateDownloadsTheDatabasesAndKeepsOldOnesItCannotGet() throws Exception {
        File served = Cli.work();
        // A single entry-point pattern that matches plain.exe's code 90 90 C3, so a hit proves the
        // scan used the downloaded file.
        Files.write(new File(served, "signatures.sdb").toPath(),
                "[Served packer]\nsignature = 90 90 C3\nep_only = true\n".getBytes());
        // Port 0 lets the system pick a free port; the server's first output line ends with the
        // port it got, which the next lines read.
        Process server = new ProcessBuilder(Cli.java(), "stubs/UpdateServer.java", "0", served.getPath()).start();
        try {
            String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            String port = started.substring(started.lastIndexOf(' ') + 1);
            String[] proxy = {"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port};
            File work = Files.createTempDirectory("sigbuster").toFile();
            File target = new File(work, "scan");
            Cli.write(target, "plain.exe", Cli.pe32("9090C3"));

            String out = Cli.run(work, proxy, "-u", "-f", "scan");

            for (String db : new String[] {"signatures.sdb", "magic.sdb", "exploits.sdb", "antidebug.sdb"}) {
                assertTrue(out, out.contains(db + " updated successfully."));
                assertArrayEquals(Files.readAllBytes(new File(served, db).toPath()), Files.readAllBytes(new File(work, db).toPath()));
            }
            assertTrue(out, out.contains("Signature found: [Served packer]"));

            // With exploits.sdb gone from the served folder the server answers 404, so the local
            // file written next must be kept and used.
            new File(served, "exploits.sdb").delete();
            Files.write(new File(work, "exploits.sdb").toPath(), "[Old exploit]\nsignature = 90 90 C3\n".getBytes());

            out = Cli.run(work, proxy, "-u", "-ed", "-f", "scan");

            assertTrue(out, out.contains("Couldn't update the exploits.sdb, continuing with the old one."));
            assertTrue(out, out.contains("Exploit detected: [Old exploit]"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void updateThatBreaksOffKeepsTheOldDatabase() throws Exception {
        // Each answer starts a chunked body and closes the connection before it ends.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread answers = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    // The chunked body opens with one 5-byte chunk, "[Cut]", and the socket closes
                    // without the final zero-length chunk, so the download fails partway.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n[Cut]\r\n".getBytes());
                } catch (IOException e) {
                    // accept throws once the test closes the server socket, which ends the thread.
                    return;
                }
            }
        });
        // A daemon thread can't keep the test JVM running.
        answers.setDaemon(true);
        answers.start();
        File work = Cli.work();
        byte[] old = Files.readAllBytes(new File(work, "signatures.sdb").toPath());

        String out = Cli.run(work, new String[] {"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getLocalPort()}, "-u");
        server.close();

        assertTrue(out, out.contains("Couldn't update the signatures.sdb, continuing with the old one."));
        assertArrayEquals(old, Files.readAllBytes(new File(work, "signatures.sdb").toPath()));
        assertTrue(out, out.contains("Loaded 6 EPO signatures into ScanEngine."));
    }
}
