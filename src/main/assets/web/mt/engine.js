// A stand-in for a translation engine: no model runs in this page, so it answers LocalMt's
// failure form for any text to translate.
// The translation engine page, loaded by MtService in its own process.
// MtService hands each job over as window.__fennotraMtJob(id, json), json being LocalMt's job
// {texts: [...], from, to}; the page answers once per job through the bridge MtService registers,
// window.FennotraMt.answer(id, json), with {ok: true, texts: [...]} (one translation per text, in
// order) or LocalMt's failure form {ok: false, code, error}.
'use strict';

function failed(code, error) { return { ok: false, code, error }; }

function run(job) {
  if (!job || !Array.isArray(job.texts) || !job.from || !job.to) return failed('other', 'not a translation job');
  if (!job.texts.length) return { ok: true, texts: [] };
  // No translation model runs in this page, so any text to translate fails.
  return failed('other', `no translation model is loaded for ${job.from} to ${job.to}`);
}

window.__fennotraMtJob = (id, json) => {
  let answer;
  try { answer = run(JSON.parse(json)); } catch (e) { answer = failed('other', String(e.message || e)); }
  window.FennotraMt.answer(id, JSON.stringify(answer));
};
