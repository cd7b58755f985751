/*
 * Holds CMSContentSource's simple class name as a top-level value for reuse.
 */
package com.veldevan.shop.model

val cmsContentSourceClassName = CMSContentSource::class.simpleName
