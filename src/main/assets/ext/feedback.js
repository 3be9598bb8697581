/*
 * Feedback ("Правки для Claude") over the shown page: a small form to pick a project and write a
 * remark. It asks the browser for the projects, sends the remark with the page's address and
 * title, and shows the answer. All through VectorPage.feedback(id, json); answers come to
 * window.__vectorFeedbackReply(id, out). Running it again while the form is open starts afresh.
 */
(() => {
  const waiting = window.__vectorFeedbackWaiting = window.__vectorFeedbackWaiting || {};
  window.__vectorFeedbackReply = (id, out) => { const cb = waiting[id]; delete waiting[id]; if (cb) cb(out); };
  const ask = (cmd, cb) => {
    const id = 'fb' + Math.random().toString(36).slice(2);
    waiting[id] = cb;
    VectorPage.feedback(id, JSON.stringify(cmd));
  };
  let box = document.getElementById('__vector-feedback');
  if (box) box.remove();
  box = document.createElement('div');
  box.id = '__vector-feedback';
  box.setAttribute('style', 'position:fixed;left:8px;right:8px;bottom:8px;z-index:2147483647;background:#FFFFFF;color:#2B2420;'
    + 'border:1px solid #D6CCBC;border-radius:16px;padding:12px;font:15px sans-serif;box-shadow:0 4px 16px rgba(0,0,0,.2)');
  box.innerHTML = '<div style="font-weight:600;margin-bottom:8px">Правки для Claude</div>'
    + '<select data-fb="project" style="width:100%;margin-bottom:8px"><option value="">Загружаю проекты…</option></select>'
    + '<textarea data-fb="text" rows="4" placeholder="Что поправить на этой странице?" style="width:100%;box-sizing:border-box"></textarea>'
    + '<div data-fb="status" style="color:#6E6259;margin:6px 0"></div>'
    + '<button data-fb="send">Отправить</button> <button data-fb="cancel">Отмена</button> '
    + '<button data-fb="again" style="display:none">Ещё правка</button>';
  (document.body || document.documentElement).appendChild(box);
  const $ = (name) => box.querySelector('[data-fb="' + name + '"]');
  const status = (text) => { $('status').textContent = text; };
  $('cancel').onclick = () => box.remove();
  $('again').onclick = () => ask({ cmd: 'feedback-start' }, () => {});
  ask({ cmd: 'feedback-projects' }, (out) => {
    const list = (out && (out.projects || out)) || [];
    if (out && out.error) { status('Ошибка: ' + out.error); return; }
    $('project').innerHTML = '';
    (Array.isArray(list) ? list : []).forEach((p) => {
      const o = document.createElement('option');
      o.value = p.id; o.textContent = p.name || p.id;
      $('project').appendChild(o);
    });
    if (!$('project').options.length) status('Нет проектов');
  });
  $('send').onclick = () => {
    const text = $('text').value.trim();
    if (!$('project').value) { status('Выберите проект'); return; }
    if (!text) { status('Напишите, что поправить'); return; }
    $('send').disabled = true;
    status('Отправляю…');
    ask({ cmd: 'feedback-send', project: $('project').value, text, url: location.href, title: document.title }, (out) => {
      if (out && out.error) { $('send').disabled = false; status('Ошибка: ' + out.error); return; }
      status('Отправлено' + (out && out.id ? ' (№ ' + out.id + ')' : ''));
      $('send').style.display = 'none';
      $('again').style.display = '';
    });
  };
})();
