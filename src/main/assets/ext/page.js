/*
 * The assistant's hands in a web page: window.__vector reads the page and acts on what it lists.
 * Each element that can be acted on gets a number once (data-vector-id) and keeps it, so running
 * this script again before every call keeps one numbering. An unknown id answers an error message.
 */
(() => {
  if (window.__vector) return;
  const ACTIONABLE = 'a[href], button, input:not([type=hidden]), textarea, select, [role=button], [onclick]';
  let next = 1;
  const shown = (el) => {
    for (let e = el; e && e.nodeType === 1; e = e.parentElement) {
      if (e.hidden) return false;
      const st = getComputedStyle(e);
      if (st.display === 'none' || st.visibility === 'hidden') return false;
    }
    return true;
  };
  const kind = (el) => {
    const tag = el.tagName.toLowerCase();
    if (tag === 'a') return 'link';
    if (tag === 'select') return 'select';
    if (tag === 'textarea') return 'field';
    if (tag === 'input') return ['button', 'submit', 'reset', 'image'].includes(el.type) ? 'button' : 'field';
    return 'button';
  };
  const clean = (s) => (s || '').replace(/\s+/g, ' ').trim().slice(0, 80);
  const labelOf = (el) => clean(el.getAttribute('aria-label'))
    || clean(el.labels && el.labels[0] && el.labels[0].textContent)
    || clean(el.getAttribute('placeholder'))
    || clean(el.innerText || el.textContent)
    || clean(el.tagName === 'INPUT' && ['button', 'submit', 'reset'].includes(el.type) ? el.value : '')
    || clean(el.getAttribute('title') || el.getAttribute('name') || el.getAttribute('alt'));
  const number = () => {
    document.querySelectorAll('[data-vector-id]').forEach((el) => { next = Math.max(next, +el.dataset.vectorId + 1); });
    const items = [];
    document.querySelectorAll(ACTIONABLE).forEach((el) => {
      if (!shown(el)) return;
      if (!el.dataset.vectorId) el.dataset.vectorId = String(next++);
      items.push({ id: +el.dataset.vectorId, kind: kind(el), label: labelOf(el) });
    });
    return items;
  };
  const find = (id) => document.querySelector('[data-vector-id="' + Number(id) + '"]');
  const missing = (id) => 'ошибка: нет элемента ' + id + ' (прочитайте страницу ещё раз)';
  window.__vector = {
    read() {
      const body = document.body;
      const text = body ? (body.innerText || body.textContent || '') : '';
      return { title: document.title, url: location.href, text: text.replace(/\s+/g, ' ').trim().slice(0, 6000), items: number() };
    },
    click(id) {
      const el = find(id);
      if (!el) return missing(id);
      el.click();
      return 'нажато: ' + labelOf(el);
    },
    type(id, text, submit) {
      const el = find(id);
      if (!el) return missing(id);
      el.focus();
      // The prototype's setter, so that pages which watch the value (React and the like) see it.
      const setter = Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el), 'value');
      if (setter && setter.set) setter.set.call(el, text); else el.value = text;
      el.dispatchEvent(new Event('input', { bubbles: true }));
      el.dispatchEvent(new Event('change', { bubbles: true }));
      if (submit) {
        if (el.form) {
          if (el.form.requestSubmit) el.form.requestSubmit(); else el.form.submit();
        } else {
          el.dispatchEvent(new KeyboardEvent('keydown', { key: 'Enter', code: 'Enter', keyCode: 13, bubbles: true }));
        }
      }
      return 'введено: ' + text;
    },
    scroll(direction) {
      const h = window.innerHeight || 600;
      const by = { up: -h, down: h, top: -1e9, bottom: 1e9 }[direction];
      if (by === undefined) return 'ошибка: направление up, down, top или bottom';
      window.scrollBy(0, by);
      return 'прокручено: ' + direction;
    },
    label(id) {
      const el = find(id);
      return el ? labelOf(el) : missing(id);
    },
  };
})();
