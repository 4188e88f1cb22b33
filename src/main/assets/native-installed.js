// Marks the pages of the installed Android app, so the kitchen offers the native channels.
if (window.top === window && location.origin === 'http://127.0.0.1:3093') {
  Object.defineProperty(window, 'AltavanAIInstalledApp', {
    value: Object.freeze({ platform: 'android', version: '0.2.18' }),
    writable: false,
    configurable: false,
  });
}
