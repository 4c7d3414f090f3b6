// Shared by the app's pages: the store through the bridge the app registers on the page
// (AppBridge, as window.FennotraApp), and redraws when the app says which store keys were written.
'use strict';
const app = window.FennotraApp;

function getItems(keys) { return JSON.parse(app.getItems(JSON.stringify(keys)) || '{}'); }
function setItems(items) { return app.setItems(JSON.stringify(items)); }

// Each redraw runs now and again whenever a written key passes its test.
const redraws = [];
function onStore(wanted, redraw) { redraws.push([wanted, redraw]); redraw(); }

// Called by StoreEvents with the written keys and the store version (-1 when unknown).
window.__fennotraStoreChanged = (keys, version) => {
  for (const [wanted, redraw] of redraws) if (keys.some(wanted)) redraw();
};
