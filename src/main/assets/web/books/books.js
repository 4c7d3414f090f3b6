// The books page: the shelf is the store's "books" map (id -> entry; entries with removedAt are
// gone). An open book shows #back and the #sentences layer toggle, which the app's back step
// (BOOK_BACK) clicks, and it answers the 'fennotra-reader-view' back request the same way.
'use strict';
const shelf = document.getElementById('shelf');
const book = document.getElementById('book');
const back = document.getElementById('back');
const sentences = document.getElementById('sentences');
const layer = document.getElementById('layer');

function books() { return getItems(['books']).books || {}; }

onStore(k => k === 'books', () => {
  shelf.replaceChildren();
  for (const [id, entry] of Object.entries(books())) {
    if (entry.removedAt) continue;
    const button = document.createElement('button');
    button.type = 'button';
    button.textContent = entry.title || id;
    button.addEventListener('click', () => open(id, entry));
    shelf.appendChild(document.createElement('li')).appendChild(button);
  }
  if (!shelf.children.length) shelf.textContent = 'No books yet.';
});

// The app hears when a book is open, so its back press can go to the shelf.
function reading(on) {
  book.hidden = !on;
  shelf.hidden = on;
  app.setReading(on);
  app.setShelfBack(on);
}

function open(id, entry) {
  document.getElementById('title').textContent = entry.title || id;
  document.getElementById('file').textContent =
    app.bookFileHas(id) ? 'Its file is on this device.' : 'Its file is not on this device.';
  reading(true);
}

function layerShown(on) {
  sentences.setAttribute('aria-pressed', String(on));
  layer.hidden = !on;
}

sentences.addEventListener('click', () => layerShown(sentences.getAttribute('aria-pressed') !== 'true'));
back.addEventListener('click', () => { layerShown(false); reading(false); });

// detail.back asks to go one step back; detail.done says which step was taken.
window.addEventListener('fennotra-reader-view', (e) => {
  if (!e.detail || !e.detail.back || book.hidden) return;
  if (sentences.getAttribute('aria-pressed') === 'true') { sentences.click(); e.detail.done = 'sentences'; }
  else { back.click(); e.detail.done = 'book'; }
});
