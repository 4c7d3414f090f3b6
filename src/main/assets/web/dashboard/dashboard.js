// The dashboard: the study language (settings.activeLang) read from and written to the store,
// the dictionary's state for it, and AnkiDroid's state as AnkiChannel reports it.
// MainActivity opens it as dashboard.html#<route>; each route shows its own <section
// data-route>, and the plain dashboard (the data-home sections) shows where there is none.
'use strict';
const lang = document.getElementById('lang');
const dict = document.getElementById('dict');
const $ = (id) => document.getElementById(id);

function settings() { return getItems(['settings']).settings || {}; }
function putSettings(change) { const s = settings(); change(s); setItems({ settings: s }); }
function when(ms) { return ms ? new Date(ms).toLocaleString() : 'never'; }
// A stored member that should be an object, or an empty one in its place.
function obj(x) { return x && typeof x === 'object' && !Array.isArray(x) ? x : {}; }

// The language studied now, as Languages.active picks it: activeLang, else the legacy language
// field, kept only when it is ticked (or nothing is), else the first ticked, else the first
// in the catalogue (the options of #lang).
const catalogue = [...lang.options].map(o => o.value).filter(Boolean);
function studyLang(s) {
  const ticked = (Array.isArray(s.activeLanguages) ? s.activeLanguages : []).filter(x => x);
  const id = s.activeLang || (s.language !== 'auto' && s.language) || '';
  const chosen = id && (!ticked.length || ticked.includes(id)) ? id : ticked[0];
  return catalogue.includes(chosen) ? chosen : catalogue[0];
}

// --- routes -------------------------------------------------------------------------------

const sections = [...document.querySelectorAll('section')];
const draws = {};
let route = location.hash.slice(1);

function show() {
  const known = sections.some(s => s.dataset.route === route);
  for (const s of sections) s.hidden = known ? s.dataset.route !== route : !('home' in s.dataset);
}

// A route's draw runs while its section is shown: now, when its keys are written, and when the
// route is opened again.
function view(name, wanted, draw) {
  draws[name] = draw;
  onStore(wanted, () => { if (route === name) draw(); });
}

window.addEventListener('hashchange', () => {
  route = location.hash.slice(1);
  show();
  if (draws[route]) draws[route]();
});
show();

// --- the plain dashboard and settings/languages/learningCard ---------------------------------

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

// --- whats-new: the one outside frame DASHBOARD_PAGE_POLICY allows, loaded when first shown ---

view('whats-new', () => false, () => {
  if (!$('news').src) $('news').src = 'https://news.example/whats-new';
});

// --- settings: what the native side reads and no other screen sets ----------------------------

// The theme and pure black (NightMode), the app's language (UiLanguage) and smart tracking
// (FennotraService) are settings members; the app applies them when settings are written.
$('theme').addEventListener('change', () => putSettings(s => { s.theme = $('theme').value; }));
$('pureBlack').addEventListener('change', () => putSettings(s => { s.pureBlack = $('pureBlack').checked; }));
$('uiLanguage').addEventListener('change', () => putSettings(s => { s.uiLanguage = $('uiLanguage').value; }));
$('smartTracking').addEventListener('change', () => {
  const on = $('smartTracking').checked;
  putSettings(s => { s.smartTracking = on; });
  app.setSmartTracking(on);
  // Tracking other apps needs notification access.
  if (on && !app.hasListenerAccess()) app.askListenerAccess();
});
$('askListener').addEventListener('click', () => app.askListenerAccess());
$('askNotify').addEventListener('click', () => app.askPostNotifications());

// LAN sync: syncEnabled (on unless false) and the pairing key, through the bridge.
$('syncEnabled').addEventListener('change', () => {
  const on = $('syncEnabled').checked;
  putSettings(s => { s.syncEnabled = on; });
  app.setSyncEnabled(on);
});
$('setPairingKey').addEventListener('click', () => {
  const r = JSON.parse(app.setPairingKey($('pairingKey').value));
  $('pairingNote').textContent = r.ok ? `The pairing key is ${r.key}.` : r.error;
  if (r.ok) $('pairingKey').value = '';
  drawSettings();
});

function drawSync() {
  const info = JSON.parse(app.syncInfo());
  $('syncCode').textContent = info.code
    ? `Type this on the computer: ${info.code}` : 'This phone has no address on a local network.';
  const list = $('computers');
  list.replaceChildren();
  for (const c of info.computers) {
    const li = document.createElement('li');
    li.textContent = `${c.name || c.id}, last seen ${when(c.seenAt)}, last synced ${when(c.lastSync)} `;
    const forget = document.createElement('button');
    forget.type = 'button';
    forget.textContent = 'Forget';
    forget.addEventListener('click', () => { app.removeComputer(c.id); drawSync(); });
    list.appendChild(li).appendChild(forget);
  }
  if (!list.children.length) list.textContent = 'No computer has synced yet.';
}

// Backups to a picked folder (Backup): its state, a backup now, and reading it back.
function backupDone(r, said) {
  $('backupNote').textContent = r.ok ? said : r.error;
  drawBackup();
}
$('backupPick').addEventListener('click', () => app.backupPickFolder());
$('backupNow').addEventListener('click', () => {
  const r = JSON.parse(app.backupNow());
  backupDone(r, `Backed up at ${when(r.at)}.`);
});
$('backupRead').addEventListener('click', () => {
  const r = JSON.parse(app.backupRead());
  backupDone(r, `The backup of ${when(r.at)} holds ${Object.keys(r.items || {}).length} keys.`);
});
$('backupForget').addEventListener('click', () => { app.backupForget(); backupDone({ ok: true }, 'The folder is forgotten.'); });

function drawBackup() {
  const b = JSON.parse(app.backupInfo());
  $('backupState').textContent = !b.picked ? 'No folder picked: backups are off.'
    : `Folder: ${b.folder || '(cannot be opened)'}. Last backup: ${when(b.at)}.`
      + (b.sealed ? ' Backups are sealed with the passphrase.' : '') + (b.error ? ` ${b.error}` : '');
  for (const id of ['backupNow', 'backupRead', 'backupForget']) $(id).disabled = !b.picked;
}

function drawSettings() {
  const s = settings();
  $('theme').value = s.theme === 'light' || s.theme === 'dark' ? s.theme : 'system';
  $('pureBlack').checked = s.pureBlack === true;
  $('uiLanguage').value = [...$('uiLanguage').options].some(o => o.value === s.uiLanguage) ? s.uiLanguage : 'en';
  $('smartTracking').checked = s.smartTracking === true;
  $('askListener').hidden = app.hasListenerAccess();
  $('askNotify').hidden = app.canPostNotifications();
  $('syncEnabled').checked = s.syncEnabled !== false;
  drawSync();
  drawBackup();
}
view('settings', k => ['settings', 'syncOwnKey', 'syncComputers', 'syncRefused', 'backupPassphrase'].includes(k), drawSettings);
// Grants and a picked folder are not in the store; they are read again when the page has focus back.
window.addEventListener('focus', () => { if (route === 'settings') drawSettings(); });

// --- settings/languages/ruby.on: readings for the study language (Readings) -------------------

// Languages with a reading system when settings.ruby.system names none.
const READING_SYSTEMS = { zh: 'pinyin', yue: 'jyutping', ja: 'hiragana', ko: 'revised', ar: 'romanization' };

view('settings/languages/ruby.on', k => k === 'settings', () => {
  const s = settings();
  const id = studyLang(s);
  const ruby = obj(s.ruby);
  const system = obj(ruby.system)[id] != null ? ruby.system[id] : READING_SYSTEMS[id];
  $('readingsRow').hidden = !system;
  $('readingsNote').textContent = system ? `Readings for ${id}: ${system}.` : `${id} has no readings.`;
  // A language's own entry wins; else the old global switch, which Korean and Arabic ignore.
  const shown = obj(ruby.shown);
  $('readings').checked = id in shown ? shown[id] === true : id !== 'ko' && id !== 'ar' && ruby.on === true;
});

$('readings').addEventListener('change', () => putSettings(s => {
  const id = studyLang(s);
  s.ruby = obj(s.ruby);
  s.ruby.shown = obj(s.ruby.shown);
  s.ruby.shown[id] = $('readings').checked;
  // Stamped as Readings.setOn stamps it.
  s.stamps = obj(s.stamps);
  s.stamps[`ruby.shown.${id}`] = Date.now();
}));

// --- scoreboard: today's listening against the goal (stats:<lang>, goals:<lang>) -------------

// The goal day is today, or yesterday before the reset hour (goals' resetHour, else settings').
function goalDay(goals, s) {
  const given = goals && goals.resetHour !== undefined ? goals.resetHour : s.resetHour;
  const hour = typeof given === 'number' && given >= 0 && given < 24 ? Math.trunc(given) : 0;
  const day = new Date();
  if (day.getHours() < hour) day.setDate(day.getDate() - 1);
  const two = (n) => String(n).padStart(2, '0');
  return `${day.getFullYear()}-${two(day.getMonth() + 1)}-${two(day.getDate())}`;
}

view('scoreboard', k => k === 'settings' || k.startsWith('stats:') || k.startsWith('goals:'), () => {
  const s = settings();
  const id = studyLang(s);
  const got = getItems([`stats:${id}`, `goals:${id}`]);
  const goals = got[`goals:${id}`];
  const today = obj(obj(got[`stats:${id}`])[goalDay(goals, s)]);
  const minutes = Math.floor((today.listenedMs || 0) / 60000);
  const goal = goals && typeof goals.minutes === 'number' ? goals.minutes : 0;
  $('score').textContent = goal
    ? `Listened today in ${id}: ${minutes} of ${goal} minutes.`
    : `Listened today in ${id}: ${minutes} minutes. No goal is set.`;
  $('scoreBar').hidden = !goal;
  $('scoreBar').value = goal ? Math.min(minutes / goal, 1) : 0;
});

// --- words: the study language's marked words and levels, from its drawers (Drawers) ---------

const LEVELS = { 0: 'ignored', 5: 'known' };

// The drawer count in wb:<lang>:meta, as Drawers.countOf validates it.
function drawerCount(meta) {
  const n = meta && meta.n;
  return Number.isInteger(n) && n > 0 && n <= 256 ? n : 64;
}

view('words', k => k === 'settings' || k.startsWith('wb:'), () => {
  const id = studyLang(settings());
  const n = drawerCount(getItems([`wb:${id}:meta`])[`wb:${id}:meta`]);
  const keys = Array.from({ length: n }, (_, i) => `wb:${id}:words:${i.toString(16).padStart(2, '0')}`);
  const drawers = getItems(keys);
  // Drawer by drawer, as Drawers.whole merges them.
  const words = Object.assign({}, ...keys.map(k => obj(drawers[k])));
  const list = $('words');
  list.replaceChildren();
  for (const word of Object.keys(words).sort()) {
    list.appendChild(document.createElement('li')).textContent = `${word}: ${LEVELS[words[word]] || `level ${words[word]}`}`;
  }
  $('wordCount').textContent = `${list.children.length} marked words in ${id}.`;
});
