/*
 * Builds a self-contained browser report of token usage. It copies five static analyzer assets
 * from the classpath into a new folder under the game directory's sporeai-reports. It then writes
 * snapshot.js, which assigns a JSON snapshot of up to 256 ledger entries to a page global, so the
 * copied page can read the data from disk. The method returns the path of that folder's
 * index.html.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class TokenUsageWebExport {
    private TokenUsageWebExport() {}

    public static Path write(Path gameDirectory, List<TokenUsageLedger.Entry> entries, List<TokenUsagePayloads.MindLabel> minds) throws IOException {
        Path base = gameDirectory.toAbsolutePath().normalize().resolve("sporeai-reports");
        Files.createDirectories(base);
        // createTempDirectory gives each export its own uniquely named "token-" folder, so earlier
        // reports are not overwritten and Files.copy does not meet an existing file.
        Path target = Files.createTempDirectory(base, "token-");
        for (String asset : List.of("index.html", "style.css", "parser.js", "app.js", "brief.js")) {
            try (InputStream in = TokenUsageWebExport.class.getResourceAsStream("/assets/spore_ai/token_observatory/" + asset)) {
                // A missing asset aborts the export with an IOException, and the assets copied so
                // far stay in the new folder.
                if (in == null) throw new IOException("Missing analyzer asset");
                Files.copy(in, target.resolve(asset));
            }
        }

        JsonObject root = new JsonObject();
        root.addProperty("schema", "sporeai-token-snapshot-v1");
        root.addProperty("scope", "server-session-last-256");
        JsonArray rows = new JsonArray();
        // Only the first 256 entries, in the list's own order, are exported.
        for (TokenUsageLedger.Entry e : entries.stream().limit(256).toList()) {
            JsonObject o = new JsonObject();
            o.addProperty("time", e.time());
            o.addProperty("route", e.route().name());
            o.addProperty("input", e.input());
            o.addProperty("output", e.output());
            o.addProperty("hit", e.hit());
            o.addProperty("miss", e.miss());
            rows.add(o);
            // Entries with no mind id get neither mind field. Otherwise the name comes from the
            // first label whose id matches, or is an empty string when no label matches.
            if (e.mindId() != null) {
                o.addProperty("mindId", e.mindId().toString());
                o.addProperty("mindName", minds.stream()
                        .filter(m -> m.id().equals(e.mindId()))
                        .map(TokenUsagePayloads.MindLabel::name)
                        .findFirst()
                        .orElse(""));
            }
        }
        root.add("records", rows);
        Files.writeString(target.resolve("snapshot.js"),
                "window.SPORE_TOKEN_SNAPSHOT=" + new Gson().toJson(root) + ";\n",
                StandardCharsets.UTF_8);
        return target.resolve("index.html");
    }
}
