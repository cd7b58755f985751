/*
 * Marks analytics systems as services; it adds nothing to IService.
 */
package com.veldevan.shop.service.analytics

import com.veldevan.shop.service.IService

internal interface IAnalyticsSystem: IService {

}
