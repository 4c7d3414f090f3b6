// Runs at document start on YouTube's pages (web/content/yt-main.js). It hands the site's playing
// video to the app's media controls through the tab's bridge (ReaderBridge, as
// window.FennotraReader: mediaSession) and takes their buttons back through
// window.__fennotraMediaInvoke.
(() => {
  if (window.__fennotraTap) return;
  window.__fennotraTap = true;
  let media = null;
  const report = () => {
    const bridge = window.FennotraReader;
    if (!media || !bridge) return;
    const meta = navigator.mediaSession && navigator.mediaSession.metadata;
    const art = meta && meta.artwork && meta.artwork[0];
    bridge.mediaSession(JSON.stringify({
      state: media.ended ? 'none' : media.paused ? 'paused' : 'playing',
      title: (meta && meta.title) || document.title,
      artist: (meta && meta.artist) || '',
      album: (meta && meta.album) || '',
      artwork: (art && art.src) || '',
      actions: ['play', 'pause', 'seekto', 'seekbackward', 'seekforward'],
      position: media.currentTime || 0, duration: media.duration || 0, rate: media.playbackRate,
    }));
  };
  for (const type of ['playing', 'pause', 'ended', 'seeked']) {
    document.addEventListener(type, (e) => {
      if (e.target instanceof HTMLMediaElement && !e.target.muted) { media = e.target; report(); }
    }, true);
  }
  window.__fennotraMediaInvoke = (action, args) => {
    if (!media) return;
    if (action === 'play') media.play();
    else if (action === 'pause' || action === 'stop') media.pause();
    else if (action === 'seekto' && args) media.currentTime = args.seekTime;
    else if (action === 'seekbackward') media.currentTime -= 10;
    else if (action === 'seekforward') media.currentTime += 10;
  };
})();
