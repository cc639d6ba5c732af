// Renders the parsed snapshot into the page.
(function () {
  "use strict";

  var ROUTE_NAMES = { DIALOGUE: "对话", ACTION: "行动", META: "元数据", WAR_STRATEGY: "战争策略" };

  function cell(tagName, value) {
    var el = document.createElement(tagName);
    el.textContent = value;
    return el;
  }

  function fillTable(table, headers, rows) {
    table.textContent = "";
    var head = document.createElement("tr");
    headers.forEach(function (h) { head.appendChild(cell("th", h)); });
    table.appendChild(head);
    rows.forEach(function (row) {
      var tr = document.createElement("tr");
      row.forEach(function (v) { tr.appendChild(cell("td", v)); });
      table.appendChild(tr);
    });
  }

  function tokens(n) {
    return n < 0 ? "—" : String(n);
  }

  function cacheRate(s) {
    return s.cacheInput > 0 ? (100 * s.cacheHit / s.cacheInput).toFixed(1) + "%" : "—";
  }

  function summaryRow(label, s) {
    return [label, s.requests, s.input, s.output, s.total, cacheRate(s)];
  }

  var SUMMARY_HEADERS = ["", "请求", "输入", "输出", "合计", "缓存命中率"];

  function render() {
    var data;
    try {
      data = window.SporeTokenParser.parse(window.SPORE_TOKEN_SNAPSHOT);
    } catch (e) {
      document.getElementById("status").textContent = e.message;
      return;
    }
    var b = window.SporeTokenBrief.brief(data.records);
    var t = b.totals;
    document.getElementById("totals").textContent = "请求 " + t.requests + " 次，共 " + t.total
      + " Token（输入 " + t.input + "，输出 " + t.output + "），用量完整 " + t.complete + " / " + t.requests
      + "，缓存命中率 " + cacheRate(t);
    if (data.records.length === 0) document.getElementById("status").textContent = "还没有 AI 请求";
    fillTable(document.getElementById("by-route"), SUMMARY_HEADERS, b.byRoute.map(function (g) {
      return summaryRow(ROUTE_NAMES[g.key] || g.key, g.summary);
    }));
    fillTable(document.getElementById("by-mind"), SUMMARY_HEADERS, b.byMind.map(function (g) {
      return summaryRow(g.label, g.summary);
    }));
    fillTable(document.getElementById("records"), ["时间", "路由", "心智", "输入", "输出", "缓存命中", "缓存未命中"],
      data.records.map(function (r) {
        return [r.time ? new Date(r.time).toLocaleString() : "—", ROUTE_NAMES[r.route] || r.route,
          r.mindId ? (r.mindName || r.mindId) : "未归属", tokens(r.input), tokens(r.output), tokens(r.hit), tokens(r.miss)];
      }));
  }

  render();
})();
