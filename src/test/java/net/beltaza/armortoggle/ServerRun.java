/*
 * Test helper: the stand-in server in a test's folder, loading the plug-in from the build's own
 * classes, plugin.yml and settings.yml, and what it prints.
 */
package net.beltaza.armortoggle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Console;

final class ServerRun {

    private final Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Console console;

    ServerRun(Path dir) {
        this.dir = dir;
    }

    /** Starts a server in the folder; returns what the start printed. */
    String start() {
        int from = out.size();
        console = new Console(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        console.start(getClass().getClassLoader());
        return since(from);
    }

    /** Runs console lines; returns what the server printed meanwhile. */
    String run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            console.run(line);
        }
        return since(from);
    }

    private String since(int from) {
        byte[] all = out.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    Path file(String name) {
        return dir.resolve("plugins/SKArmorToggle/" + name);
    }

    /** Writes settings.yml as shipped, or as it is in the folder, with each text replaced by the next. */
    void settings(String... fromTo) throws IOException {
        Files.createDirectories(file(""));
        String text = Files.exists(file("settings.yml")) ? Files.readString(file("settings.yml"))
                : new String(getClass().getResourceAsStream("/settings.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < fromTo.length; i += 2) {
            assertTrue(text.contains(fromTo[i]), fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.writeString(file("settings.yml"), text);
    }

    static void has(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), () -> "no '" + part + "' in:\n" + output);
        }
    }
}
