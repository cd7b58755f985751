/*
 * Names four registration states, from Uninitialized through Destroyed, with no behaviour
 * attached.
 */
package com.veldevan.shop.ui.fragment

enum class RegistrationState {
    Uninitialized,
    Registered,
    Unregistered,
    Destroyed
}
