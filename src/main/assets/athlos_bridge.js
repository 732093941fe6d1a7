// The page's side of WebBridge: window.athlosBridge.<method>(payload) posts {id, method, payload}
// to the native object and settles with the reply {id, ok, result | error}.
(function () {
  var native = window.athlosNative;
  if (!native || window.athlosBridge) return;
  var pending = {};
  var nextId = 0;
  native.onmessage = function (event) {
    var reply = JSON.parse(event.data);
    var call = pending[reply.id];
    if (!call) return;
    delete pending[reply.id];
    if (reply.ok) call.resolve(reply.result);
    else call.reject(new Error(reply.error));
  };
  function call(method, payload) {
    return new Promise(function (resolve, reject) {
      var id = String(++nextId);
      pending[id] = { resolve: resolve, reject: reject };
      native.postMessage(JSON.stringify({ id: id, method: method, payload: payload || {} }));
    });
  }
  var bridge = { call: call };
  ['saveCurrentPageAsPdf', 'storeSession', 'restoreSession', 'clearSession',
    'checkForUpdates', 'getUpdateState', 'getAppInfo'].forEach(function (method) {
    bridge[method] = function (payload) { return call(method, payload); };
  });
  window.athlosBridge = bridge;
})();
