// Stand-in for the AI providers' HTTP APIs (DeepSeek, GLM, Doubao, OpenAI-compatible): a local chat/completions server.
package dev.sporeai.host;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers POST .../chat/completions on 127.0.0.1 (ephemeral port) with the next queued reply for the request's route, else one computed from it:
 * the war strategist's plan, the womb's cultivation verdict, or a dialogue reply.
 */
public final class AiStandIn {
    private static final String PLAYER_LINE = "玩家说：“";
    private final Queue<String> queued = new ConcurrentLinkedQueue<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final PrintStream log;
    private final HttpServer server;

    public AiStandIn(PrintStream log) throws IOException {
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The chat/completions URL to put in the mod's config. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    /** Queues the next answer: a message content (e.g. the route JSON) or a whole completion body (has "choices"). */
    public void queue(String reply) {
        queued.add(reply);
    }

    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // The real provider APIs answer 401 without a valid API key; this server reads no
            // headers, so any key or none gets a reply.
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("chat/completions")) {
                send(exchange, 404, "{\"error\":{\"message\":\"not found\"}}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String user = "";
            String system = "";
            String model = "";
            try {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                model = request.has("model") ? request.get("model").getAsString() : "";
                for (JsonElement message : request.getAsJsonArray("messages")) {
                    JsonObject m = message.getAsJsonObject();
                    // Only the last user message and the last system message are kept, and all
                    // earlier turns are dropped, unlike the real APIs, where the model sees the
                    // whole conversation.
                    if ("user".equals(m.get("role").getAsString())) user = m.get("content").getAsString();
                    if ("system".equals(m.get("role").getAsString())) system = m.get("content").getAsString();
                }
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"error\":{\"message\":\"bad request\"}}");
                return;
            }
            requests.incrementAndGet();
            // A reply queued for the request's route is taken first, and only if none waits is one
            // computed from the prompt text.
            String reply = nextQueued(route(system, user));
            if (reply == null) reply = computedReply(system, user);
            log.println("[AI] " + reply);
            send(exchange, 200, isCompletion(reply) ? reply : completion(model, user, reply));
        }
    }

    private static boolean isCompletion(String reply) {
        try {
            return JsonParser.parseString(reply).getAsJsonObject().has("choices");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** What the request asks for, told by its own text: the war strategy prompt, the cultivation question, else dialogue. */
    static String computedReply(String system, String user) {
        return switch (route(system, user)) {
            case "strategy" -> strategyReply(user);
            case "cultivate" -> cultivationReply(user);
            default -> dialogueReply(lastPlayerLine(user));
        };
    }

    private static String route(String system, String user) {
        if (user.lines().anyMatch("WAR_STRATEGY_V2"::equals)) return "strategy";
        return system.contains("{\"cultivate\":true}") ? "cultivate" : "dialogue";
    }

    /** The first queued reply meant for that route: a strategy carries its revision, a cultivation verdict its cultivate field. */
    private synchronized String nextQueued(String route) {
        for (Iterator<String> it = queued.iterator(); it.hasNext(); ) {
            String reply = it.next();
            if (route.equals(routeOf(reply))) {
                it.remove();
                return reply;
            }
        }
        return null;
    }

    private static String routeOf(String reply) {
        try {
            JsonObject content = JsonParser.parseString(reply).getAsJsonObject();
            if (content.has("choices") && !content.getAsJsonArray("choices").isEmpty()) {
                content = JsonParser.parseString(content.getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString()).getAsJsonObject();
            }
            return content.has("revision") ? "strategy" : content.has("cultivate") ? "cultivate" : "dialogue";
        } catch (RuntimeException e) {
            return "dialogue";
        }
    }

    /** The strategist's JSON: the prompt's revision echoed, its first legal action and, unless that action takes none, its first target. */
    static String strategyReply(String prompt) {
        Matcher revision = Pattern.compile("(?m)^FACTS .*\\brevision=(-?\\d+)").matcher(prompt);
        List<String> legal = listed(prompt, "LEGAL"), targets = listed(prompt, "TARGETS");
        JsonObject reply = new JsonObject();
        if (revision.find()) reply.addProperty("revision", Long.parseLong(revision.group(1)));
        JsonArray targetIds = new JsonArray();
        if (!legal.isEmpty()) {
            String action = legal.getFirst();
            reply.addProperty("action", action);
            boolean takesNone = Pattern.compile("(?m)^" + Pattern.quote(action) + "=.*targetIds=\\[\\]").matcher(prompt).find();
            if (!takesNone && !targets.isEmpty()) targetIds.add(targets.getFirst());
            reply.addProperty("bulletin", "听我的，下一步：" + action.toLowerCase(Locale.ROOT) + "。");
        }
        reply.add("targetIds", targetIds);
        return reply.toString();
    }

    /** The comma-separated values of the prompt's line {@code NAME=a,b,c}. */
    private static List<String> listed(String prompt, String name) {
        Matcher line = Pattern.compile("(?m)^" + name + "=(.*)$").matcher(prompt);
        return line.find() ? Arrays.stream(line.group(1).split(",")).map(String::strip).filter(v -> !v.isEmpty()).toList() : List.of();
    }

    /** The cultivation verdict: cultivate when the stated nutrients reach the stated threshold. */
    static String cultivationReply(String prompt) {
        Matcher nutrients = Pattern.compile("\\bnutrients=(-?\\d+)").matcher(prompt);
        Matcher threshold = Pattern.compile("\\bthreshold=(-?\\d+)").matcher(prompt);
        JsonObject reply = new JsonObject();
        reply.addProperty("cultivate", nutrients.find() && threshold.find()
                && Long.parseLong(nutrients.group(1)) >= Long.parseLong(threshold.group(1)));
        return reply.toString();
    }

    /** The player's line quoted in the prompt (【玩家主动交流】玩家说：“...”), else its last event line (- [TYPE] ...), else its last non-blank line. */
    static String lastPlayerLine(String prompt) {
        int at = prompt.lastIndexOf(PLAYER_LINE);
        if (at >= 0) {
            int start = at + PLAYER_LINE.length();
            int end = prompt.indexOf('”', start);
            return (end < 0 ? prompt.substring(start) : prompt.substring(start, end)).trim();
        }
        String[] lines = prompt.strip().split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines[i].trim().startsWith("- [")) return lines[i].trim().substring(2);
        }
        return lines.length == 0 ? "" : lines[lines.length - 1].trim();
    }

    /** The dialogue fields of the mod's route schema (RouteJsonSchema), answering the player's line. */
    static String dialogueReply(String line) {
        JsonObject reply = new JsonObject();
        reply.addProperty("respond", true);
        reply.addProperty("response", "收到：" + line);
        reply.addProperty("mood", "CALM");
        reply.addProperty("emotion_intensity", 20);
        reply.addProperty("provocation", false);
        reply.addProperty("memory", "");
        return reply.toString();
    }

    private static String completion(String model, String prompt, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject usage = new JsonObject();
        // Token counts here are a quarter of the character count, at least 1, not a tokenizer's
        // count: a 10-character prompt gives 2 and a 3-character reply gives 1.
        int in = Math.max(1, prompt.length() / 4), out = Math.max(1, content.length() / 4);
        usage.addProperty("prompt_tokens", in);
        usage.addProperty("completion_tokens", out);
        usage.addProperty("total_tokens", in + out);
        JsonObject root = new JsonObject();
        // Every completion here carries this same fixed id, where the real APIs give each one its
        // own.
        root.addProperty("id", "chatcmpl-standin");
        root.addProperty("object", "chat.completion");
        // A request without a model gets an empty model name echoed back here rather than an
        // error.
        root.addProperty("model", model);
        root.add("choices", choices);
        root.add("usage", usage);
        return root.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
