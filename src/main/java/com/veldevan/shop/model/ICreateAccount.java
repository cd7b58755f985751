/*
 * Empty interface that declares no methods; implementing it adds a type only.
 */
package com.veldevan.shop.model;

public interface ICreateAccount {
}
