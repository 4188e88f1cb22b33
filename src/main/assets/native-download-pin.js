// Pins the blobs the page makes download links for, so an export can still read one after the
// page revokes its URL. get(url) gives a ticket with a reader already asked for its first chunk;
// release(url) drops the pin.
(() => {
  if (window.__frAiDownloadPins || location.origin !== 'http://127.0.0.1:3093') return;
  const blobs = new Map();
  const names = new Map();
  const create = URL.createObjectURL.bind(URL);
  URL.createObjectURL = (object) => {
    const url = create(object);
    if (object instanceof Blob) blobs.set(url, object);
    return url;
  };
  document.addEventListener('click', (event) => {
    const link = event.target instanceof Element ? event.target.closest('a[download]') : null;
    if (link && blobs.has(link.href)) names.set(link.href, link.getAttribute('download') || '');
  }, true);
  Object.defineProperty(window, '__frAiDownloadPins', {
    value: Object.freeze({
      get(url) {
        const blob = blobs.get(url);
        if (!blob) return null;
        const reader = blob.stream().getReader();
        return { reader, first: reader.read(), size: blob.size, filename: names.get(url) || 'Altavan-AI-backup.frbackup', type: blob.type };
      },
      release(url) {
        blobs.delete(url);
        names.delete(url);
      },
    }),
    writable: false,
    configurable: false,
  });
})();
