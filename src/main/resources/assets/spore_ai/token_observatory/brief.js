// Totals over normalized records, overall, by route and by mind (as the in-game ledger sums them).
(function (global) {
  "use strict";

  function summarize(records) {
    var s = { requests: 0, complete: 0, input: 0, output: 0, total: 0, cacheHit: 0, cacheInput: 0 };
    records.forEach(function (r) {
      s.requests++;
      s.input += Math.max(0, r.input);
      s.output += Math.max(0, r.output);
      if (r.input >= 0 && r.output >= 0) s.complete++;
      if (r.input >= 0 && r.hit >= 0 && r.hit <= r.input) {
        s.cacheHit += r.hit;
        s.cacheInput += r.input;
      }
    });
    s.total = s.input + s.output;
    return s;
  }

  function groupBy(records, keyOf, labelOf) {
    var groups = {};
    var order = [];
    records.forEach(function (r) {
      var key = keyOf(r);
      if (!groups[key]) {
        groups[key] = { key: key, label: labelOf(r), records: [] };
        order.push(key);
      }
      groups[key].records.push(r);
    });
    return order.map(function (key) {
      var g = groups[key];
      return { key: g.key, label: g.label, summary: summarize(g.records) };
    });
  }

  function brief(records) {
    return {
      totals: summarize(records),
      byRoute: groupBy(records, function (r) { return r.route; }, function (r) { return r.route; }),
      byMind: groupBy(records,
        function (r) { return r.mindId; },
        function (r) { return r.mindId ? (r.mindName || r.mindId) : "未归属"; })
    };
  }

  global.SporeTokenBrief = { summarize: summarize, brief: brief };
})(typeof window !== "undefined" ? window : globalThis);
