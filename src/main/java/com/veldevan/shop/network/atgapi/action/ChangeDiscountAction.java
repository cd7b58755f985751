/*
 * An AuthAction subclass with no state, built only through a protected no-argument constructor.
 */
package com.veldevan.shop.network.atgapi.action;

import com.veldevan.shop.network.AuthAction;

public class ChangeDiscountAction extends AuthAction {
    protected ChangeDiscountAction() {
        super(null);
    }
}
