/*
 * Reply a Worker sends once its session's garbage collection succeeds.
 */
package com.dravivo.core.session

case object GarbageCollectDone
