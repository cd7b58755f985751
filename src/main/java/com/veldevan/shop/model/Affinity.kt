/*
 * Declares an empty marker interface with no members to implement.
 */
package com.veldevan.shop.model

interface Affinity
