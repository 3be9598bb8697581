// The scripts that Kotlin runs inside web pages, each through its job.
const test = require('node:test');
const assert = require('node:assert');
const { read, page, recorder, tick } = require('./helpers');

test('page.js reads, clicks, types, scrolls and keeps one numbering', () => {
  const w = page(`<title>Т</title><body><p>Привет</p><a href="/x">Ссылка</a><button hidden>Скрыта</button>
    <form><label for=q>Запрос</label><input id=q name=q><button>Найти</button></form></body>`);
  w.eval(read('page.js'));
  const r = w.__vector.read();
  assert.equal(r.title, 'Т');
  assert.match(r.text, /Привет/);
  assert.deepEqual(r.items.map((i) => [i.id, i.kind, i.label]), [[1, 'link', 'Ссылка'], [2, 'field', 'Запрос'], [3, 'button', 'Найти']]);
  let clicked = 0, submitted = 0, inputs = 0;
  w.document.querySelector('a').addEventListener('click', (e) => { e.preventDefault(); clicked++; });
  w.document.querySelector('form').addEventListener('submit', (e) => { e.preventDefault(); submitted++; });
  w.document.querySelector('input').addEventListener('input', () => inputs++);
  assert.equal(w.__vector.click(1), 'нажато: Ссылка');
  assert.equal(w.__vector.type(2, 'кот', true), 'введено: кот');
  assert.deepEqual([clicked, submitted, inputs, w.document.querySelector('input').value], [1, 1, 1, 'кот']);
  // A second run and a new element: old numbers stay, the new one gets the next.
  w.document.body.insertAdjacentHTML('afterbegin', '<button>Новая</button>');
  w.eval(read('page.js'));
  assert.deepEqual(w.__vector.read().items.map((i) => i.id), [4, 1, 2, 3]);
  assert.equal(w.__vector.label(4), 'Новая');
  let scrolled = null;
  w.scrollBy = (x, y) => { scrolled = y; };
  assert.equal(w.__vector.scroll('down'), 'прокручено: down');
  assert.equal(scrolled, w.innerHeight);
});

test('page.js answers an unknown id or direction with an error message', () => {
  const w = page('<body><p>x</p></body>');
  w.eval(read('page.js'));
  for (const r of [w.__vector.click(9), w.__vector.type(9, 'a', false), w.__vector.label(9), w.__vector.scroll('sideways')]) {
    assert.match(r, /^ошибка: /);
  }
});

test('autofill.js fills the saved login and offers a submitted one', () => {
  const w = page('<form><input name=u><input type=password name=p><button>Войти</button></form>');
  w.VectorPage = recorder();
  w.eval(read('autofill.js'));
  const [name, id, arg] = w.VectorPage.calls[0];
  assert.deepEqual([name, arg], ['findLogins', '']);
  w.__vectorLogins(id, [{ username: 'ann', password: 'secret' }]);
  const [u, p] = w.document.querySelectorAll('input');
  assert.deepEqual([u.value, p.value], ['ann', 'secret']);
  u.value = 'bob'; p.value = 'pw2';
  w.document.querySelector('form').addEventListener('submit', (e) => e.preventDefault());
  w.document.querySelector('form').requestSubmit();
  assert.deepEqual(w.VectorPage.calls[1], ['saveLogin', JSON.stringify({ username: 'bob', password: 'pw2' })]);
});

test('autofill.js asks nothing on a page without a password and ignores an unknown reply', () => {
  const w = page('<form><input name=u></form>');
  w.VectorPage = recorder();
  w.eval(read('autofill.js'));
  assert.equal(w.VectorPage.calls.length, 0);
  w.__vectorLogins('other', [{ username: 'x', password: 'y' }]);
  assert.equal(w.document.querySelector('input').value, '');
});

test('consent.js clicks the accept button of a cookie banner, and nothing else', () => {
  const w = page(`<div id="cookie-banner"><p>Мы используем куки</p><button id=no>Настроить</button><button id=yes>Принять все</button></div>
    <button id=other>OK</button>`);
  const clicks = [];
  w.document.querySelectorAll('button').forEach((b) => b.addEventListener('click', () => clicks.push(b.id)));
  w.eval(read('consent.js'));
  assert.deepEqual(clicks, ['yes']);
});

test('noautoplay.js pauses media that play without a gesture', () => {
  const w = page('<video autoplay></video><audio></audio>');
  const paused = [];
  w.HTMLMediaElement.prototype.pause = function () { paused.push(this.tagName); };
  w.eval(read('noautoplay.js'));
  assert.deepEqual(paused, ['VIDEO']);
  assert.equal(w.document.querySelector('video').autoplay, false);
  w.document.querySelector('audio').dispatchEvent(new w.Event('play'));
  assert.deepEqual(paused, ['VIDEO', 'AUDIO']);
});

test('feedback.js asks the projects, sends the remark and shows the answer', () => {
  const w = page('<title>Стр</title><body></body>', 'https://example.org/a');
  w.VectorPage = recorder();
  w.eval(read('feedback.js'));
  const calls = w.VectorPage.calls;
  const box = w.document.getElementById('__vector-feedback');
  const $ = (n) => box.querySelector(`[data-fb="${n}"]`);
  assert.deepEqual(JSON.parse(calls[0][2]), { cmd: 'feedback-projects' });
  w.__vectorFeedbackReply(calls[0][1], { projects: [{ id: 'p1', name: 'Вектор' }] });
  assert.equal($('project').options[0].textContent, 'Вектор');
  $('send').click();
  assert.equal($('status').textContent, 'Напишите, что поправить');
  assert.equal(calls.length, 1);
  $('text').value = 'Кнопка мелкая';
  $('send').click();
  assert.deepEqual(JSON.parse(calls[1][2]), { cmd: 'feedback-send', project: 'p1', text: 'Кнопка мелкая', url: 'https://example.org/a', title: 'Стр' });
  w.__vectorFeedbackReply(calls[1][1], { error: 'сервер недоступен' });
  assert.equal($('status').textContent, 'Ошибка: сервер недоступен');
  assert.equal($('send').disabled, false);
  $('send').click();
  w.__vectorFeedbackReply(calls[2][1], { ok: true, id: 7 });
  assert.equal($('status').textContent, 'Отправлено (№ 7)');
  $('cancel').click();
  assert.equal(w.document.getElementById('__vector-feedback'), null);
});

test('translate.js toggles the page and keeps a text whose translation failed', async () => {
  const w = page('<body><p>Hello</p><p> World </p><script>var x = 1;</script></body>');
  const sent = [];
  w.__vectorTrSend = (texts) => { sent.push(texts); return Promise.resolve(['Привет', null]); };
  w.eval(read('translate.js'));
  assert.equal(w.__vectorTr.on, true);
  assert.deepEqual(sent, [['Hello', 'World']]);
  await tick();
  const ps = () => [...w.document.querySelectorAll('p')].map((p) => p.textContent);
  assert.deepEqual(ps(), ['Привет', ' World ']);
  w.eval(read('translate.js'));
  assert.equal(w.__vectorTr.on, false);
  assert.deepEqual(ps(), ['Hello', ' World ']);
});

test('translate.js sends at most 300 texts a batch and drops answers that come after turning off', async () => {
  const w = page('<body>' + Array.from({ length: 301 }, (_, i) => `<p>t${i}</p>`).join('') + '</body>');
  const sent = [];
  let answer;
  w.__vectorTrSend = (texts) => { sent.push(texts.length); return new Promise((r) => { answer = r; }); };
  w.eval(read('translate.js'));
  assert.deepEqual(sent, [300, 1]);
  w.eval(read('translate.js'));
  answer(['x']);
  await tick();
  assert.equal(w.document.querySelectorAll('p')[300].textContent, 't300');
});

test('rules/domains.txt lists one host a line', () => {
  const lines = read('rules/domains.txt').trim().split('\n');
  assert.ok(lines.length >= 5);
  for (const l of lines) assert.match(l, /^[a-z0-9-]+(\.[a-z0-9-]+)+$/);
});
