/*
 * Nests two classes in a class; each has only an empty companion object.
 */
package com.veldevan.shop.network.atgapi.api

class ATGShipInventoryAPI {
  class EndPoint {
    companion object
  }

  class Field {
    companion object
  }

  companion object
}
