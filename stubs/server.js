/*
 * STAND-IN for the app's own server (https://vector.example), which can't be had here: a small
 * local replacement for runs and tests. It keeps everything in memory:
 *   GET  /api/update/android          {version}: the newest version, given at start (--version)
 *   GET  /api/update/file/android     the update file (a placeholder body)
 *   POST /api/sync/<key>              {id, name, tabs, bookmarks, cookies}: keeps this device's
 *                                     snapshot under the key, answers {devices: [the others]}
 *   GET  /api/feedback/projects       {projects: [{id, name}]}, given at start (--projects a,b)
 *   POST /api/feedback                keeps the report, answers {ok, id}
 *   GET  /api/feedback                the kept reports (to look at them)
 *   POST /api/assistant               {messages, tools} → {tool: {id, name, input}} or {text}
 * The assistant is a plain stand-in, no model: asked something, it asks for read_page, then
 * answers with what the page result says; a message that names an address gets navigate first.
 * Start: node stubs/server.js [--port 8787] [--version 1.1.0] [--projects "Вектор,Сайт"]
 */
const http = require('node:http');

function createServer({ version = '1.0.0', projects = ['Вектор'] } = {}) {
  const sync = new Map();
  const reports = [];
  const send = (res, code, body) => {
    res.writeHead(code, { 'content-type': 'application/json; charset=utf-8', 'access-control-allow-origin': '*',
      'access-control-allow-headers': 'content-type' });
    res.end(JSON.stringify(body));
  };
  const assistant = ({ messages = [] }) => {
    const last = messages[messages.length - 1] || {};
    if (last.role === 'user') {
      const url = (String(last.text).match(/https?:\/\/\S+/) || [])[0];
      if (url) return { tool: { id: 'c' + Date.now(), name: 'navigate', input: { url } } };
      return { tool: { id: 'c' + Date.now(), name: 'read_page', input: {} } };
    }
    if (last.role === 'tool' && last.name === 'navigate') return { tool: { id: 'c' + Date.now(), name: 'read_page', input: {} } };
    if (last.role === 'tool') {
      const r = last.result;
      if (r && typeof r === 'object' && 'title' in r) {
        return { text: `На странице «${r.title}» (${r.url}): ${String(r.text || '').slice(0, 300)}` };
      }
      return { text: 'Результат: ' + JSON.stringify(r) };
    }
    return { text: 'Спросите что-нибудь.' };
  };
  return http.createServer((req, res) => {
    let raw = '';
    req.on('data', (c) => { raw += c; });
    req.on('end', () => {
      if (req.method === 'OPTIONS') return send(res, 204, {});
      let body = {};
      try { body = raw ? JSON.parse(raw) : {}; } catch { return send(res, 400, { error: 'не JSON' }); }
      const path = req.url.split('?')[0];
      const m = path.match(/^\/api\/sync\/([\w-]+)$/);
      if (req.method === 'GET' && path === '/api/update/android') return send(res, 200, { version });
      if (req.method === 'GET' && path === '/api/update/file/android') {
        res.writeHead(200, { 'content-type': 'application/vnd.android.package-archive' });
        return res.end('placeholder update for ' + version);
      }
      if (req.method === 'POST' && m) {
        if (!body.id) return send(res, 400, { error: 'нет id устройства' });
        const devices = sync.get(m[1]) || new Map();
        devices.set(body.id, { id: body.id, name: body.name || '', tabs: body.tabs || [], bookmarks: body.bookmarks || [], cookies: body.cookies || [] });
        sync.set(m[1], devices);
        return send(res, 200, { devices: [...devices.values()].filter((d) => d.id !== body.id) });
      }
      if (req.method === 'GET' && path === '/api/feedback/projects') {
        return send(res, 200, { projects: projects.map((name, i) => ({ id: 'p' + (i + 1), name })) });
      }
      if (req.method === 'POST' && path === '/api/feedback') {
        if (!body.project || !body.text) return send(res, 400, { error: 'нужны проект и текст' });
        reports.push({ ...body, id: reports.length + 1 });
        return send(res, 200, { ok: true, id: reports.length });
      }
      if (req.method === 'GET' && path === '/api/feedback') return send(res, 200, reports);
      if (req.method === 'POST' && path === '/api/assistant') return send(res, 200, assistant(body));
      send(res, 404, { error: 'нет такого адреса' });
    });
  });
}

module.exports = { createServer };

if (require.main === module) {
  const arg = (name, def) => { const i = process.argv.indexOf('--' + name); return i > 0 ? process.argv[i + 1] : def; };
  const port = +arg('port', 8787);
  createServer({ version: arg('version', '1.0.0'), projects: arg('projects', 'Вектор').split(',') })
    .listen(port, '127.0.0.1', () => console.log(`app server stand-in on http://127.0.0.1:${port}`));
}
