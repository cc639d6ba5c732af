// Stand-in for NeoForge's FML loader and a single-player Minecraft server: the launcher that starts spore_ai, with a console on standard input.
package dev.sporeai.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

/**
 * Usage: {@code java -cp <classes and libraries> dev.sporeai.host.Launcher [runDir]} (runDir defaults to the working
 * directory; start it from inside runDir, since the mod, like the game, also writes config/ relative to the working directory).
 * Console lines: {@code /command} (the host player's command), any other text (the host player's chat),
 * {@code as <name> <line>} (the same as another player, logged in first, not an operator), {@code wait <ticks>},
 * {@code ai <reply json>} (the AI stand-in's next answer), {@code stop} (also at end of input); the host player's client:
 * {@code key <KEY>}, {@code screen}, {@code click <text>}, {@code type <text>}, {@code close}, {@code interact <entity id or type>},
 * {@code use <x> <y> <z>}, {@code attack <entity id or type>}, {@code carry <slot>}, {@code hud}, {@code move <forward> <strafe>}, {@code look <yaw> <pitch>}, {@code config} (see HostClient).
 */
public final class Launcher {
    public static final String HOST_PLAYER = "Dev";
    private static final int TICK_MILLIS = 50;
    private static final String END = new String("end of input");

    private Launcher() {}

    public static void main(String[] args) {
        Path runDir = Path.of(args.length > 0 ? args[0] : ".");
        run(runDir, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /** Starts the mod and the server in runDir, runs the console lines from in, prints what players see to out, then stops. */
    public static void run(Path runDir, BufferedReader in, PrintStream out) {
        if (!(Launcher.class.getClassLoader() instanceof MixinClassLoader)) {
            MixinClassLoader.runInside(runDir, in, out);
            return;
        }
        PrintStream previousOut = System.out;
        System.setOut(out);
        AiStandIn ai = null;
        try {
            ai = new AiStandIn(out);
            ModLoader.load(runDir.resolve("config"));
            ModLoader.setConfigValue("aiProviderPreset", "CUSTOM");
            ModLoader.setConfigValue("apiUrl", ai.url());
            ModLoader.setConfigValue("apiKey", "stand-in-key");
            HostServer server = new HostServer(runDir.resolve("world"));
            server.start();
            server.loginHost(HOST_PLAYER);
            console(server, ai, lines(in));
            server.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (ai != null) ai.stop();
            System.setOut(previousOut);
        }
    }

    private static BlockingQueue<String> lines(BufferedReader in) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.err.println("[Host] console read failed: " + e);
            } finally {
                lines.add(END);
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** 20 ticks a second; between ticks, the waiting console lines run in order until a wait or the stop. */
    private static void console(HostServer server, AiStandIn ai, BlockingQueue<String> lines) {
        int waitTicks = 0;
        long nextTick = System.nanoTime();
        while (true) {
            while (waitTicks == 0) {
                String line = lines.poll();
                if (line == null) break;
                String trimmed = line.strip();
                if (line == END || trimmed.equals("stop")) return;
                try {
                    if (trimmed.startsWith("wait ")) waitTicks = Math.max(0, Integer.parseInt(trimmed.substring(5).strip()));
                    else if (trimmed.startsWith("ai ")) ai.queue(trimmed.substring(3).strip());
                    else if (trimmed.startsWith("as ")) as(server, trimmed.substring(3).strip());
                    else if (!trimmed.isEmpty() && !HostClient.run(server, trimmed)) server.act(server.hostPlayer(), trimmed);
                } catch (RuntimeException e) {
                    report("'" + trimmed + "'", e);
                }
            }
            try {
                server.tick();
            } catch (RuntimeException e) {
                report("tick " + server.getTickCount(), e);
            }
            if (waitTicks > 0) waitTicks--;
            nextTick = Math.max(nextTick + TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS), System.nanoTime() - TimeUnit.SECONDS.toNanos(1));
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void as(HostServer server, String rest) {
        int space = rest.indexOf(' ');
        if (space <= 0) throw new IllegalArgumentException("usage: as <name> <line>");
        ServerPlayer player = server.player(rest.substring(0, space));
        server.act(player, rest.substring(space + 1).strip());
    }

    private static void report(String what, RuntimeException e) {
        System.out.println("[Host] " + what + " failed: " + e);
        e.printStackTrace();
    }
}
