// The videos page: the store's "videos" map (id -> {name, ...}) as a list; a picked video is added
// by the app (videoPick). #player shows the playing video and #back closes it (the app's
// VIDEO_BACK clicks it). Playback is reported to the media controls (mediaSession), whose buttons
// come back through window.__fennotraMediaInvoke. Files are played from /videos/<id>.
'use strict';
const list = document.getElementById('list');
const player = document.getElementById('player');
const video = document.getElementById('video');
const nameShown = document.getElementById('name');

document.getElementById('pick').addEventListener('click', () => app.videoPick('video'));

onStore(k => k === 'videos', () => {
  list.replaceChildren();
  for (const [id, entry] of Object.entries(getItems(['videos']).videos || {})) {
    const button = document.createElement('button');
    button.type = 'button';
    button.textContent = entry.name || id;
    button.addEventListener('click', () => play(id));
    list.appendChild(document.createElement('li')).appendChild(button);
  }
  if (!list.children.length) list.textContent = 'No videos yet.';
});

function play(id) {
  const info = JSON.parse(app.videoFileInfo(id) || '{}');
  nameShown.textContent = info.ok ? info.name : 'This video is not on this device.';
  player.hidden = false;
  if (info.ok) { video.src = '/videos/' + id; video.play(); }
}

document.getElementById('back').addEventListener('click', () => {
  video.pause();
  video.removeAttribute('src');
  player.hidden = true;
  session('none');
});

function session(state) {
  app.mediaSession(JSON.stringify({
    state, title: nameShown.textContent,
    actions: ['play', 'pause', 'seekto', 'seekbackward', 'seekforward'],
    position: video.currentTime || 0, duration: video.duration || 0, rate: video.playbackRate,
  }));
}
video.addEventListener('playing', () => session('playing'));
video.addEventListener('pause', () => session('paused'));
video.addEventListener('seeked', () => session(video.paused ? 'paused' : 'playing'));

window.__fennotraMediaInvoke = (action, args) => {
  if (action === 'play') video.play();
  else if (action === 'pause' || action === 'stop') video.pause();
  else if (action === 'seekto' && args) video.currentTime = args.seekTime;
  else if (action === 'seekbackward') video.currentTime -= 10;
  else if (action === 'seekforward') video.currentTime += 10;
};
