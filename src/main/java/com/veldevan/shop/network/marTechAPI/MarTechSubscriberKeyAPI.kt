/*
 * Empty Field and Value holder classes, each with only a companion object.
 */
package com.veldevan.shop.network.marTechAPI

class MarTechSubscriberKeyAPI {
    companion object {
        class Field { companion object }

        class Value{ companion object }

    }
}
