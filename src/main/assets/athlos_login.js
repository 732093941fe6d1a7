// Keeps the web app's sign-in state in localStorage and the native session in step: a stored
// session fills in the keys on start, a new token stores the session, and sign-out clears it.
(function () {
  var bridge = window.athlosBridge;
  if (!bridge || !window.localStorage) return;
  var keys = ['token', 'userinfo', 'menu', 'config', 'client', 'team_id', 'team_name',
    'team_list', 'model_id', 'model_name', 'model_list', 'school_id', 'schoolInfo',
    'themecolor', 'locale'];
  var storage = window.localStorage;
  var setItem = storage.setItem.bind(storage);
  var removeItem = storage.removeItem.bind(storage);
  var clear = storage.clear.bind(storage);

  function store() {
    if (!storage.getItem('token')) return;
    var values = {};
    keys.forEach(function (key) {
      var value = storage.getItem(key);
      if (value !== null) values[key] = value;
    });
    bridge.storeSession({ values: values }).catch(function () {});
  }

  bridge.restoreSession().then(function (session) {
    if (!session || !session.values) return;
    keys.forEach(function (key) {
      if (session.values[key] !== undefined && storage.getItem(key) === null) {
        setItem(key, session.values[key]);
      }
    });
  }).catch(function () {});

  storage.setItem = function (key, value) {
    setItem(key, value);
    if (keys.indexOf(key) >= 0) store();
  };
  storage.removeItem = function (key) {
    removeItem(key);
    if (key === 'token') bridge.clearSession().catch(function () {});
  };
  storage.clear = function () {
    clear();
    bridge.clearSession().catch(function () {});
  };
})();
