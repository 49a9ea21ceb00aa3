/*
 * Collects what its stream prints so a test can wait for text after the line the previous wait
 * matched, polling every 50 ms for up to 20 seconds per call.
 */
package com.valdelin.velocityDiscord;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * What a console printed, read in order: each await waits for the next line that holds a text.
 */
final class ConsoleOutput {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final PrintStream stream = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    private int cursor;

    String await(String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            String text = bytes.toString(StandardCharsets.UTF_8);
            int index = text.indexOf(expected, cursor);
            if (index >= 0) {
                int end = text.indexOf('\n', index);
                // The cursor stays on the newline that ends the matched line, so the next await
                // searches past it. If that line has no newline yet, the cursor jumps to the end
                // and the line comes back as printed so far.
                cursor = end < 0 ? text.length() : end;
                return text.substring(text.lastIndexOf('\n', index) + 1, cursor);
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Never printed \"" + expected + "\"; after the last match it printed:\n" + text.substring(cursor));
            }
            Thread.sleep(50);
        }
    }
}
