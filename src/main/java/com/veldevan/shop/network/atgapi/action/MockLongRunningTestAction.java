/*
 * An AuthAction subclass with no state, created only through its protected no-argument
 * constructor.
 */
package com.veldevan.shop.network.atgapi.action;

import com.veldevan.shop.network.AuthAction;

/**
 * Mock action.
 */
public class MockLongRunningTestAction extends AuthAction {
    protected MockLongRunningTestAction() {
        super(null);
    }
}
