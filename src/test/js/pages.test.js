// The pages shown in tabs, each talking to the real panel loaded beside it, as Kotlin joins them.
const test = require('node:test');
const assert = require('node:assert');
const { createServer } = require('../../../stubs/server');
const { bundled, recorder, until } = require('./helpers');

let server, base;
test.before(() => new Promise((r) => {
  server = createServer({ version: '2.0.0' }).listen(0, '127.0.0.1', () => { base = 'http://127.0.0.1:' + server.address().port; r(); });
}));
test.after(() => server.close());

// The panel, and a page whose VectorPage.message goes to the panel's __cmd (site null), the reply
// coming back to the page's __msgReply.
function open(name, hash = '', { version = '1.0', installUpdate = 'install', fill = () => {} } = {}) {
  const app = recorder({
    activeTab: () => '{}', version: () => version, deviceName: () => 'Телефон', cookieJar: () => '[]', installUpdate: () => installUpdate,
  });
  let pageWindow;
  const pending = {};
  app.reply = (id, json) => { app.calls.push(['reply', id, json]); pageWindow.__msgReply(pending[id], JSON.parse(json)); };
  const panel = bundled('panel.html', (w) => { w.VectorApp = app; w.localStorage.setItem('vector:settings', JSON.stringify({ server: base })); });
  fill(panel);
  let k = 0;
  pageWindow = bundled(name, (w) => {
    w.VectorPage = { message(id, json) { const cid = 'p' + ++k; pending[cid] = id; panel.__cmd(cid, json, null); } };
  }, hash);
  return { page: pageWindow, panel, app };
}
const texts = (w, sel) => [...w.document.querySelectorAll(sel)].map((e) => e.textContent);

test('newtab.html is the new-tab page', () => {
  const w = bundled('newtab.html');
  assert.equal(w.document.title, 'Новая вкладка');
});

test('library.html shows each section of what the panel holds, and says when one is empty', async () => {
  const { page } = open('library.html', '#history', { fill: (p) => {
    p.__visit('https://one.example/', 'Первая');
    p.__visit('https://two.example/', 'Вторая');
    p.__cmd('x', JSON.stringify({ cmd: 'logins-save', username: 'ann', password: 'secret' }), 'mail.example');
    p.localStorage.setItem('vector:devices', JSON.stringify([{ name: 'Ноутбук', tabs: [{ url: 'https://far.example/', title: 'Там' }] }]));
  } });
  await until(() => page.document.querySelector('#list a'));
  assert.deepEqual(texts(page, '#list a'), ['Вторая', 'Первая']);
  page.location.hash = '#bookmarks';
  await until(() => texts(page, '#list').join() === 'Закладок нет');
  page.location.hash = '#passwords';
  await until(() => page.document.querySelector('#list li'));
  assert.deepEqual(texts(page, '#list li'), ['mail.example — ann']);
  assert.doesNotMatch(page.document.body.textContent, /secret/);
  page.location.hash = '#devices';
  await until(() => page.document.querySelector('#list h2'));
  assert.deepEqual([texts(page, '#list h2'), texts(page, '#list a')], [['Ноутбук'], ['Там']]);
  assert.equal(page.document.getElementById('title').textContent, 'Устройства');
});

test('settings.html keeps the engine and ad blocking, shows the pairing link and checks for updates', async () => {
  const { page, app } = open('settings.html', '#sync');
  const d = page.document;
  assert.equal(d.getElementById('engine').value, 'https://yandex.ru/search/?text=');
  assert.equal(d.getElementById('adblock').checked, true);
  d.getElementById('engine').value = 'https://duckduckgo.com/?q=';
  d.getElementById('engine').dispatchEvent(new page.Event('change'));
  d.getElementById('adblock').checked = false;
  d.getElementById('adblock').dispatchEvent(new page.Event('change'));
  assert.deepEqual(JSON.parse(page.localStorage.getItem('vector:settings')), { search: 'https://duckduckgo.com/?q=', adblock: false });
  await until(() => d.getElementById('link').value);
  assert.match(d.getElementById('link').value, /^https:\/\/vector\.example\/pair#\w+$/);
  assert.deepEqual(texts(page, '#devices li'), ['Пока нет']);
  d.getElementById('update').click();
  await until(() => /Скачиваю/.test(d.getElementById('updateStatus').textContent));
  assert.deepEqual(app.calls.filter((c) => c[0] === 'installUpdate'), [['installUpdate', '2.0.0']]);
});

test('settings.html says when the version is the latest, or the update waits for a call to end', async () => {
  for (const [version, installUpdate, answer] of [['2.0.0', 'install', 'У вас последняя версия (2.0.0)'], ['1.0', 'busy', 'Вектор 2.0.0 установится после звонка']]) {
    const { page } = open('settings.html', '', { version, installUpdate });
    page.document.getElementById('update').click();
    await until(() => page.document.getElementById('updateStatus').textContent === answer);
  }
});
