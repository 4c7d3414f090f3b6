// The dashboard: the study language (settings.activeLang) read from and written to the store,
// the dictionary's state for it, and AnkiDroid's state as AnkiChannel reports it.
'use strict';
const lang = document.getElementById('lang');
const dict = document.getElementById('dict');

function settings() { return getItems(['settings']).settings || {}; }

// A settings write that changes the language makes the app rebuild the dictionary; its stamps
// (dictRows:<lang>) arrive as store changes too.
onStore(k => k === 'settings' || k.startsWith('dictRows:'), () => {
  lang.value = settings().activeLang || '';
  if (!lang.value) { dict.textContent = 'No study language chosen yet.'; return; }
  const s = JSON.parse(app.dictStatus(lang.value, '') || '{}');
  dict.textContent = s.seeding
    ? `Dictionary (${s.lang}): building, ${s.progress.done} rows so far.`
    : `Dictionary (${s.lang}): ${s.entries} entries.`;
});

lang.addEventListener('change', () => {
  const s = settings();
  s.activeLang = lang.value;
  s.studyLangAsked = true;
  // A ticked list wins over activeLang, so the chosen language joins it.
  if (Array.isArray(s.activeLanguages) && !s.activeLanguages.includes(lang.value)) s.activeLanguages.push(lang.value);
  setItems({ settings: s });
});

// AnkiChannel pushes its events to the page that said hello; each one refreshes the state shown.
const anki = window.FennotraAnki;
if (anki) {
  anki.onmessage = (e) => {
    const m = JSON.parse(e.data);
    if (m.event) anki.postMessage(JSON.stringify({ op: 'state', id: 'state' }));
    else if (m.id === 'state' && m.ok) {
      const r = m.result;
      document.getElementById('anki').textContent = r.installed
        ? `AnkiDroid ${r.versionName || ''}: permission ${r.permission}.` : 'AnkiDroid is not installed.';
    }
  };
  anki.postMessage(JSON.stringify({ op: 'hello', id: 'hello' }));
  anki.postMessage(JSON.stringify({ op: 'state', id: 'state' }));
}
