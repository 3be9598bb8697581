// Test helpers: the bundled files and a jsdom window at the address the app serves them from.
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM, VirtualConsole } = require('jsdom');

const EXT = path.join(__dirname, '../../main/assets/ext');
const BASE = 'https://appassets.androidplatform.net/assets/ext/';
const read = (name) => fs.readFileSync(path.join(EXT, name), 'utf8');

// jsdom's errors, less the notes on what it does not implement (scrolling, media, navigation).
function quietConsole() {
  const virtualConsole = new VirtualConsole();
  virtualConsole.on('jsdomError', (e) => { if (!/Not implemented/.test(e.message)) console.error(e); });
  return virtualConsole;
}

// A page whose scripts run only when a test evaluates them (as Kotlin's evaluateJavascript does).
function page(html, url = 'https://example.org/') {
  return new JSDOM(html, { url, runScripts: 'outside-only', pretendToBeVisual: true, virtualConsole: quietConsole() }).window;
}

// A bundled HTML file loaded at its real address with its own scripts running.
function bundled(name, before = () => {}, hash = '') {
  return new JSDOM(read(name), {
    url: BASE + name + hash, runScripts: 'dangerously', pretendToBeVisual: true, virtualConsole: quietConsole(),
    beforeParse(w) { w.fetch = fetch; before(w); },
  }).window;
}

// Records every call made on it; answers[name] makes a method answer; a property set on it wins.
function recorder(answers = {}) {
  const calls = [];
  return new Proxy({ calls }, {
    get(target, name) {
      if (name in target) return target[name];
      return (...args) => { calls.push([name, ...args]); return answers[name] ? answers[name](...args) : undefined; };
    },
  });
}

const tick = (ms = 0) => new Promise((r) => setTimeout(r, ms));
async function until(check, ms = 3000) {
  const end = Date.now() + ms;
  for (;;) {
    const v = check();
    if (v) return v;
    if (Date.now() > end) throw new Error('timed out waiting');
    await tick(10);
  }
}

module.exports = { read, page, bundled, recorder, tick, until, BASE };
