// Validates window.SPORE_TOKEN_SNAPSHOT (schema sporeai-token-snapshot-v1) and normalizes its records.
(function (global) {
  "use strict";

  var SCHEMA = "sporeai-token-snapshot-v1";
  var ROUTES = ["DIALOGUE", "ACTION", "META", "WAR_STRATEGY"];

  // A token count: a non-negative integer, or -1 when the provider did not report it.
  function count(value) {
    return typeof value === "number" && isFinite(value) && value >= 0 ? Math.floor(value) : -1;
  }

  function text(value) {
    return typeof value === "string" ? value : "";
  }

  function parse(snapshot) {
    if (!snapshot || typeof snapshot !== "object") {
      throw new Error("没有找到用量快照（snapshot.js）");
    }
    if (snapshot.schema !== SCHEMA) {
      throw new Error("不支持的快照格式：" + snapshot.schema);
    }
    if (!Array.isArray(snapshot.records)) {
      throw new Error("快照缺少 records");
    }
    var records = [];
    snapshot.records.forEach(function (row) {
      if (!row || typeof row !== "object" || ROUTES.indexOf(row.route) < 0) return;
      records.push({
        time: typeof row.time === "number" && isFinite(row.time) ? Math.max(0, row.time) : 0,
        route: row.route,
        input: count(row.input),
        output: count(row.output),
        hit: count(row.hit),
        miss: count(row.miss),
        mindId: text(row.mindId),
        mindName: text(row.mindName)
      });
    });
    return { scope: text(snapshot.scope), records: records };
  }

  global.SporeTokenParser = { SCHEMA: SCHEMA, ROUTES: ROUTES, parse: parse };
})(typeof window !== "undefined" ? window : globalThis);
