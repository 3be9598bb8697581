/*
 * Holds shared constants: the new-tab page address, the bundled-asset prefix, and a page script
 * that decides whether a page is foreign.
 */
package ru.ralbevel.browser

const val NEWTAB = "https://appassets.androidplatform.net/assets/ext/newtab.html"
const val ASSETS = "https://appassets.androidplatform.net/assets/ext/"

/**
 * The script takes at most 3000 characters of body text. Above 40 letters, 10 Cyrillic out of 100
 * gives 0.1 < 0.2, which means foreign. Otherwise the lang prefix decides: empty means not
 * foreign.
 */
const val DETECT_LANG = "(() => { const s = (document.body && document.body.innerText || '').slice(0, 3000);\n" +
    "  const lang = (document.documentElement.lang || '').slice(0, 2).toLowerCase();\n" +
    "  const cyr = (s.match(/[\\u0400-\\u04ff]/g) || []).length, all = (s.match(/\\p{L}/gu) || []).length;\n" +
    "  return all > 40 ? cyr / all < 0.2 : !!lang && !['ru', 'uk', 'be'].includes(lang); })()"
