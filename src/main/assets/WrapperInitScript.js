/*
 * Payments wrapper: the component "KlarnaPaymentsWrapper" of the wrapper page. It takes the
 * payment view's actions ("actionToComponent": initialize, load, loadPaymentReview, authorize,
 * reauthorize, finalize) and answers each with "actionToNative" carrying the same actionType.
 * This plain form has no payment server: a session with a client token is authorized at once.
 */
(function () {
  var bridge = window.SelvirenMessageBridge;
  if (!bridge || window.SelvirenPaymentsWrapper) {
    return;
  }
  var NAME = 'KlarnaPaymentsWrapper';
  var state = { clientToken: null, loaded: false };

  function answer(message, params) {
    params.actionType = message.params.actionType;
    bridge.send({ action: 'actionToNative', sender: NAME, receiver: message.sender || 'Native',
      messageId: message.messageId, params: params });
  }

  function fail(message, name, text) {
    answer(message, { errorName: name, errorMessage: text, isFatal: 'false' });
  }

  function render(category) {
    var form = document.getElementById('payment-form');
    if (form) {
      form.textContent = 'Payment method: ' + (category || 'pay later');
      form.style.display = 'block';
    }
  }

  function token() {
    return 'auth-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10);
  }

  var actions = {
    initialize: function (message) {
      var clientToken = message.params.clientToken;
      if (!clientToken || clientToken === 'null') {
        fail(message, 'InvalidClientTokenError', 'The client token is missing.');
        return;
      }
      state.clientToken = clientToken;
      answer(message, {});
    },
    load: function (message) {
      if (!state.clientToken) {
        fail(message, 'ActionOrderError', 'initialize must be called before load.');
        return;
      }
      state.loaded = true;
      render(message.params.paymentMethodCategories);
      answer(message, { showForm: 'true', isAvailable: 'true' });
    },
    loadPaymentReview: function (message) {
      answer(message, { showForm: state.loaded ? 'true' : 'false' });
    },
    authorize: function (message) {
      if (!state.clientToken) {
        fail(message, 'ActionOrderError', 'initialize must be called before authorize.');
        return;
      }
      // No payment method of this plain form needs a separate finalize step, so the token comes
      // with the authorization whether or not autoFinalize was asked for.
      answer(message, { approved: 'true', authToken: token(), finalizeRequired: 'false' });
    },
    reauthorize: function (message) {
      answer(message, { approved: 'true', authToken: token() });
    },
    finalize: function (message) {
      answer(message, { approved: 'true', authToken: token() });
    }
  };

  bridge.addReceiver(NAME, function (message) {
    if (message.action !== 'actionToComponent') {
      return;
    }
    var action = actions[message.params && message.params.actionType];
    if (action) {
      action(message);
    } else {
      fail(message, 'UnknownActionError', 'Unknown action ' + (message.params && message.params.actionType));
    }
  });
  window.SelvirenPaymentsWrapper = true;
})();
