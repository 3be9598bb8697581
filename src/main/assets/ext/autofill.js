/*
 * Saved logins in web pages: on a page with a password field it asks the browser for the logins
 * saved for this site and fills the form with the first; when a form with a password is submitted,
 * it offers that login to the browser to save.
 */
(() => {
  if (window.__vectorAutofill) return;
  window.__vectorAutofill = true;
  const password = (root) => root.querySelector('input[type=password]');
  // The username is the last text-like field before the password in the same form.
  const username = (pw) => {
    const fields = [...(pw.form || document).querySelectorAll('input')];
    const before = fields.slice(0, fields.indexOf(pw))
      .filter((i) => ['text', 'email', 'tel', ''].includes(i.getAttribute('type') || ''));
    return before[before.length - 1] || null;
  };
  const fill = (el, value) => {
    const setter = Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el), 'value');
    setter.set.call(el, value);
    el.dispatchEvent(new Event('input', { bubbles: true }));
    el.dispatchEvent(new Event('change', { bubbles: true }));
  };
  const waiting = {};
  const previous = window.__vectorLogins;
  window.__vectorLogins = (id, logins) => {
    if (!waiting[id]) return previous && previous(id, logins);
    delete waiting[id];
    const pw = password(document);
    const login = Array.isArray(logins) ? logins[0] : null;
    if (!pw || !login || pw.value) return;
    const user = username(pw);
    if (user && login.username) fill(user, login.username);
    fill(pw, login.password || '');
  };
  if (password(document)) {
    const id = 'af' + Math.random().toString(36).slice(2);
    waiting[id] = true;
    VectorPage.findLogins(id, '');
  }
  document.addEventListener('submit', (e) => {
    const pw = e.target && e.target.querySelector && password(e.target);
    if (!pw || !pw.value) return;
    const user = username(pw);
    VectorPage.saveLogin(JSON.stringify({ username: user ? user.value : '', password: pw.value }));
  }, true);
})();
