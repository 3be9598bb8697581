/*
 * Page translation: each run toggles the page. Turning on, it sends the page's visible texts in
 * batches of at most 300 through window.__vectorTrSend(texts) (a Promise of the translations, null
 * where one failed) and puts each translation in place of its text, keeping the original; turning
 * off, it puts the originals back. window.__vectorTr.on changes at once, before any answer.
 */
(() => {
  const tr = window.__vectorTr = window.__vectorTr || { on: false, done: [], run: 0 };
  const run = ++tr.run;
  if (tr.on) {
    tr.on = false;
    tr.done.forEach(({ node, original }) => { node.nodeValue = original; });
    tr.done = [];
    return;
  }
  tr.on = true;
  const SKIP = /^(SCRIPT|STYLE|NOSCRIPT|TEXTAREA|CODE|PRE|svg)$/;
  const nodes = [];
  const walker = document.createTreeWalker(document.body || document.documentElement, NodeFilter.SHOW_TEXT, {
    acceptNode(n) {
      if (!n.nodeValue.trim()) return NodeFilter.FILTER_REJECT;
      for (let e = n.parentElement; e; e = e.parentElement) {
        if (SKIP.test(e.tagName) || e.hidden || e.id === '__vector-feedback') return NodeFilter.FILTER_REJECT;
      }
      return NodeFilter.FILTER_ACCEPT;
    },
  });
  while (walker.nextNode()) nodes.push(walker.currentNode);
  for (let i = 0; i < nodes.length; i += 300) {
    const batch = nodes.slice(i, i + 300);
    window.__vectorTrSend(batch.map((n) => n.nodeValue.trim())).then((out) => {
      if (!tr.on || tr.run !== run || !Array.isArray(out)) return;
      batch.forEach((node, k) => {
        if (typeof out[k] !== 'string') return;
        const original = node.nodeValue;
        const lead = original.match(/^\s*/)[0], trail = original.match(/\s*$/)[0];
        node.nodeValue = lead + out[k] + trail;
        tr.done.push({ node, original });
      });
    });
  }
})();
