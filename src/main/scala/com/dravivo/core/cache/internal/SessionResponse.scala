/*
 * Marker trait with no members; unlike SessionRequest it is not sealed.
 */
package com.dravivo.core.cache.internal

trait SessionResponse
