/*
 * Message bridge between the page and the SDK's native code.
 * Native -> page: the SDK calls SelvirenMessageBridge.receive(json).
 * Page -> native: SelvirenMessageBridge.send(message) posts through window.SelvirenNativeHook.
 * A message is {action, sender, receiver, messageId, params}; params hold strings only.
 */
(function () {
  if (window.SelvirenMessageBridge) {
    return;
  }
  var receivers = {};
  var nextId = 1;

  function send(message) {
    if (!message.messageId) {
      message.messageId = 'web-' + (nextId++);
    }
    var params = message.params || {};
    var flat = {};
    Object.keys(params).forEach(function (key) {
      var value = params[key];
      flat[key] = (value === null || value === undefined) ? 'null' : String(value);
    });
    message.params = flat;
    if (window.SelvirenNativeHook && window.SelvirenNativeHook.postMessage) {
      window.SelvirenNativeHook.postMessage(JSON.stringify(message));
    }
    return message.messageId;
  }

  function receive(json) {
    var message;
    try {
      message = typeof json === 'string' ? JSON.parse(json) : json;
    } catch (e) {
      return;
    }
    var receiver = receivers[message.receiver];
    if (receiver) {
      receiver(message);
    }
  }

  function addReceiver(name, handler) {
    receivers[name] = handler;
  }

  window.SelvirenMessageBridge = { send: send, receive: receive, addReceiver: addReceiver };

  // The handshake tells the native side that messages can be delivered now. It waits until the
  // page's own scripts have run, so that their receivers are registered first.
  function handshake() {
    send({ action: 'handshake', sender: 'MessageBridge', receiver: 'Native', params: {} });
  }
  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', handshake);
  } else {
    setTimeout(handshake, 0);
  }
})();
