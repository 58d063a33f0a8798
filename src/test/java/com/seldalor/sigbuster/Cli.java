/*
 * Provides the tests' fixtures: a temporary working folder with copies of the databases, files
 * written into folders, and minimal PE32 images. run starts SigBuster's main in a new JVM with the
 * test's classpath and that folder as its working directory, so the program finds its databases
 * there. It returns everything the program printed.
 */
package com.seldalor.sigbuster;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs SigBuster the way a user does, in a child JVM, and writes the files it scans.
 */
class Cli {

    /** UPX entry point code followed by the "UPX!" marker. */
    static final String UPX = "60BE001040008DBE0000FFFF57" + "55505821";

    /** A working directory holding the four shipped databases. */
    static File work() throws IOException {
        // The databases are copied from the test JVM's working directory, so the tests must run
        // where those files are.
        File dir = Files.createTempDirectory("sigbuster").toFile();
        for (String db : new String[] {"signatures.sdb", "magic.sdb", "exploits.sdb", "antidebug.sdb"}) {
            Files.copy(new File(db).toPath(), new File(dir, db).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dir;
    }

    static File write(File dir, String name, byte[] bytes) throws IOException {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), bytes).toFile();
    }

    static String run(File work, String... args) throws Exception {
        return run(work, new String[0], args);
    }

    static String run(File work, String[] jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java(), "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(jvmOptions));
        command.add("com.seldalor.sigbuster.SigBuster");
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a child that prints more than the pipe
        // holds can't block; stderr is merged into it by redirectErrorStream.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    /** A PE32 file with one .text section at file offset 0x200 that holds the entry point and the code. */
    static byte[] pe32(String codeHex) {
        byte[] code = HelpTools.hexToByte(codeHex);
        // Headers fill the first 0x200 bytes and code gets at least 0x200 more, so short code
        // gives a 1024-byte file.
        ByteBuffer b = ByteBuffer.allocate(0x200 + Math.max(code.length, 0x200)).order(ByteOrder.LITTLE_ENDIAN);
        b.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, 0x40);
        // PE header at 0x40: signature "PE\0\0", machine i386, one section, and a 0xE0-byte
        // optional header, which puts the section table at 0x58 + 0xE0 = 0x138.
        b.putInt(0x40, 0x4550).putShort(0x44, (short) 0x14C).putShort(0x46, (short) 1).putShort(0x54, (short) 0xE0);
        // Optional header magic 0x10B marks PE32; the entry point RVA 0x1000 equals the section's
        // virtual address, so it maps to file offset 0x200, where the code goes.
        b.putShort(0x58, (short) 0x10B).putInt(0x68, 0x1000);
        b.put(0x138, ".text".getBytes()).putInt(0x140, 0x200).putInt(0x144, 0x1000);
        b.putInt(0x148, 0x200).putInt(0x14C, 0x200).putInt(0x15C, 0x60000020);
        return b.put(0x200, code).array();
    }
}
