/*
 * Cookie-consent banners: clicks the accept button of a banner when the page shows one, now and
 * twice more while late banners appear.
 */
(() => {
  if (window.__vectorConsent) return;
  window.__vectorConsent = true;
  const KNOWN = '#onetrust-accept-btn-handler, #didomi-notice-agree-button, .fc-cta-consent, .cc-allow, .cc-dismiss, '
    + '[data-testid="uc-accept-all-button"], #CybotCookiebotDialogBodyLevelButtonLevelOptinAllowAll, #L2AGLb';
  const BANNER = /cookie|consent|gdpr|privacy|куки/i;
  const ACCEPT = /^(accept( all)?( cookies)?|allow( all)?( cookies)?|agree|i agree|ok|got it|принять( все)?|принимаю|согласен|согласна|понятно|хорошо)$/i;
  const inBanner = (el) => {
    for (let e = el; e && e.nodeType === 1; e = e.parentElement) {
      if (BANNER.test((e.id || '') + ' ' + (typeof e.className === 'string' ? e.className : '') + ' ' + (e.getAttribute('aria-label') || ''))) return true;
    }
    return false;
  };
  const accept = () => {
    const known = document.querySelector(KNOWN);
    if (known) { known.click(); return true; }
    const button = [...document.querySelectorAll('button, a, [role=button], input[type=button], input[type=submit]')]
      .find((b) => ACCEPT.test((b.innerText || b.textContent || b.value || '').trim()) && inBanner(b));
    if (button) { button.click(); return true; }
    return false;
  };
  if (!accept()) {
    setTimeout(() => { if (!accept()) setTimeout(accept, 2000); }, 1000);
  }
})();
