// The assistant panel (ext/panel.html) with the app's server stand-in (stubs/server.js).
const test = require('node:test');
const assert = require('node:assert');
const { createServer } = require('../../../stubs/server');
const { bundled, recorder, until } = require('./helpers');

let server, base;
test.before(() => new Promise((r) => {
  server = createServer({ version: '2.0.0', projects: ['Вектор', 'Сайт'] }).listen(0, '127.0.0.1', () => {
    base = 'http://127.0.0.1:' + server.address().port; r();
  });
}));
test.after(() => server.close());

// A panel whose VectorApp stand-in answers as the Kotlin side does.
function panel({ serverUrl = base, version = '1.0', cookies = [] } = {}) {
  const app = recorder({
    activeTab: () => JSON.stringify({ id: 1, title: 'Пример', url: 'https://example.org/' }),
    version: () => version, deviceName: () => 'Android · Тест', cookieJar: () => JSON.stringify(cookies),
    installUpdate: () => 'install',
  });
  const w = bundled('panel.html', (w) => {
    w.VectorApp = app;
    w.localStorage.setItem('vector:settings', JSON.stringify({ server: serverUrl }));
  });
  return { w, app, calls: (name) => app.calls.filter((c) => c[0] === name) };
}
let n = 0;
async function cmd(p, command, site = null) {
  const id = 'c' + ++n;
  p.w.__cmd(id, JSON.stringify(command), site);
  const reply = await until(() => p.calls('reply').find((c) => c[1] === id));
  return JSON.parse(reply[2]);
}

test('start: ready, the shown tab, and a newer version from the server', async () => {
  const p = panel();
  assert.equal(p.calls('ready').length, 1);
  assert.equal(p.w.document.getElementById('tab').textContent, 'Пример');
  await until(() => p.calls('updateAvailable').length);
  assert.deepEqual(p.calls('updateAvailable'), [['updateAvailable', '2.0.0']]);
  const same = panel({ version: '2.0.0' });
  await cmd(same, { cmd: 'history' });
  assert.equal(same.calls('updateAvailable').length, 0);
});

test('assistant: a tool call runs on the tab, its result goes back, the answer shows with its links', async () => {
  const p = panel();
  const d = p.w.document;
  d.getElementById('q').value = 'Что на странице?';
  d.getElementById('send').click();
  const [, callId, name, input] = await until(() => p.calls('tool')[0]);
  assert.deepEqual([name, input], ['read_page', '{}']);
  p.w.__toolDone(callId, { title: 'Пример', url: 'https://example.org/', text: 'Всё о примерах' });
  const answer = await until(() => d.querySelector('.msg.assistant'));
  assert.match(answer.textContent, /«Пример».*Всё о примерах/);
  answer.querySelector('a').click();
  assert.deepEqual(p.calls('open'), [['open', 'https://example.org/', true]]);
});

test('assistant: a failed request shows an error and the chat goes on', async () => {
  const p = panel({ serverUrl: 'http://127.0.0.1:1' });
  p.w.__voiceText('Привет');
  await until(() => p.w.document.querySelector('.msg.error'));
  p.w.localStorage.setItem('vector:settings', JSON.stringify({ server: base }));
  p.w.__voiceText('Ещё раз');
  await until(() => p.calls('tool').length);
});

test('buttons: voice, screenshot with the next message, expand, close, feedback, downloads', async () => {
  const p = panel();
  const d = p.w.document;
  for (const id of ['voice', 'shot', 'expand', 'expand', 'close', 'feedback', 'downloads']) d.getElementById(id).click();
  assert.deepEqual(p.app.calls.slice(-7).map((c) => c[0]), ['voice', 'shot', 'expand', 'expand', 'close', 'feedbackStart', 'downloads']);
  assert.deepEqual(p.calls('expand').map((c) => c[1]), [true, false]);
  const sent = [];
  const real = p.w.fetch;
  p.w.fetch = (url, init) => { if (init && init.body) sent.push(JSON.parse(init.body)); return real(url, init); };
  p.w.__shotDone(p.calls('shot')[0][1], 'SlBFRw==');
  p.w.__voiceText('Что на снимке?');
  await until(() => sent.length);
  assert.equal(sent[0].messages.at(-1).shot, 'SlBFRw==');
});

test('history, bookmarks and suggestions: open tabs, bookmarks, other devices, history, at most 8', async () => {
  const p = panel();
  const w = p.w;
  w.__visit('https://news.example/a', 'Новости');
  w.__visit('https://old.example/', 'Старое');
  w.__visit('https://news.example/a', 'Новости');
  assert.deepEqual(JSON.parse(w.localStorage.getItem('vector:history')).map((h) => h.url), ['https://news.example/a', 'https://old.example/']);
  w.__tabsNow(JSON.stringify([{ url: 'https://tab.example/', title: 'Вкладка NEWS' }, { url: 'https://appassets.androidplatform.net/assets/ext/newtab.html', title: 'news' }]));
  assert.equal(w.__isBm('https://bm.example/'), false);
  assert.equal(w.__toggleBm('https://bm.example/', 'Закладка news'), true);
  assert.equal(w.__isBm('https://bm.example/'), true);
  w.localStorage.setItem('vector:devices', JSON.stringify([{ name: 'Ноутбук', tabs: [{ url: 'https://far.example/news', title: 'Там' }] }]));
  const s = JSON.parse(w.__suggest('NeWs'));
  assert.deepEqual(s.map((x) => [x.kind, x.url]), [['tab', 'https://tab.example/'], ['bm', 'https://bm.example/'],
    ['remote', 'https://far.example/news'], ['history', 'https://news.example/a']]);
  for (let i = 0; i < 20; i++) w.__visit('https://news.example/' + i, '');
  assert.equal(JSON.parse(w.__suggest('news')).length, 8);
  assert.equal(w.__toggleBm('https://bm.example/', ''), false);
  assert.equal(w.__isBm('https://bm.example/'), false);
});

test('logins: saved per site, the same username replaced, none for another site or a page', async () => {
  const p = panel();
  await cmd(p, { cmd: 'logins-save', username: 'ann', password: '1' }, 'a.example');
  await cmd(p, { cmd: 'logins-save', username: 'ann', password: '2' }, 'a.example');
  await cmd(p, { cmd: 'logins-save', username: 'bob', password: '3' }, 'a.example');
  assert.deepEqual(await cmd(p, { cmd: 'logins-find' }, 'a.example'), [{ username: 'bob', password: '3' }, { username: 'ann', password: '2' }]);
  assert.deepEqual(await cmd(p, { cmd: 'logins-find' }, 'b.example'), []);
  assert.deepEqual(await cmd(p, { cmd: 'logins-find' }), []);
  assert.deepEqual(await cmd(p, { cmd: 'logins-save', username: 'x', password: 'y' }), { ok: false });
  assert.deepEqual(await cmd(p, { cmd: 'nope' }), { error: 'нет команды nope' });
});

test('sync: a pairing link joins, snapshots travel, cookies and tabs of the other device arrive', async () => {
  const a = panel({ cookies: [{ host: 'mail.example', pairs: [['sid', 'A1']] }] });
  const b = panel();
  const { link } = await cmd(a, { cmd: 'sync-info' });
  assert.match(link, /^https:\/\/vector\.example\/pair#[0-9a-f]{24}$/);
  a.w.__tabsNow(JSON.stringify([{ url: 'https://a-tab.example/', title: 'С телефона' }]));
  a.w.__syncNow();
  await until(() => a.w.localStorage.getItem('vector:devices'));
  assert.deepEqual(await cmd(b, { cmd: 'sync-join', link }), { ok: true });
  assert.deepEqual(b.calls('setCookie'), [['setCookie', 'https://mail.example', 'sid=A1']]);
  assert.deepEqual(JSON.parse(b.w.__suggest('a-tab')).map((s) => s.kind), ['remote']);
  a.w.__cookiesMaybeChanged();
  await until(() => JSON.parse(a.w.localStorage.getItem('vector:devices')).length === 1);
  assert.equal((await cmd(a, { cmd: 'devices' }))[0].name, 'Android · Тест');
  assert.deepEqual(await cmd(b, { cmd: 'sync-join', link: 'https://vector.example/pair#' }), { error: 'в ссылке нет ключа' });
});

test('feedback: projects and sending go to the server, its error comes back', async () => {
  const p = panel();
  assert.deepEqual(await cmd(p, { cmd: 'feedback-projects' }, 'example.org'), { projects: [{ id: 'p1', name: 'Вектор' }, { id: 'p2', name: 'Сайт' }] });
  const out = await cmd(p, { cmd: 'feedback-send', project: 'p1', text: 'Правка', url: 'https://example.org/', shot: 'x', device: 'd' }, 'example.org');
  assert.equal(out.ok, true);
  assert.deepEqual(await cmd(p, { cmd: 'feedback-send', project: 'p1', text: '' }, 'example.org'), { error: 'нужны проект и текст' });
});
