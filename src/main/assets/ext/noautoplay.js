/*
 * No autoplay: media that start playing without the user's gesture are paused. A tap, click or key
 * within the last second counts as the gesture.
 */
(() => {
  if (window.__vectorNoAutoplay) return;
  window.__vectorNoAutoplay = true;
  let gestureAt = 0;
  for (const type of ['pointerdown', 'touchstart', 'mousedown', 'keydown', 'click']) {
    document.addEventListener(type, (e) => { if (e.isTrusted !== false) gestureAt = Date.now(); }, true);
  }
  const recent = () => Date.now() - gestureAt < 1000;
  document.querySelectorAll('video[autoplay], audio[autoplay]').forEach((m) => { m.autoplay = false; m.pause(); });
  // play does not bubble: a capturing listener on the document sees every media element's.
  document.addEventListener('play', (e) => {
    const m = e.target;
    if (m instanceof HTMLMediaElement && !recent()) m.pause();
  }, true);
})();
