/*
 * Builds a pooled Redis client from runtime configuration and adds bulk helpers to RedisClient
 * that take plain lists and skip the server call when the list is empty.
 */
package com.dravivo.core.state.internal

import com.dravivo.core.conf.MxRuntimeConfiguration
import com.redis.RedisClientPool
import com.redis.serialization.{Format, Parse}

package object redis {

  /**
   * The idle limit is fixed at 25, and a null secret becomes None through Option.
   */
  def createRedisClientPool(config: MxRuntimeConfiguration) =
    new RedisClientPool(
      config.redisHost,
      config.redisPort,
      secret = Option(config.redisSecret),
      maxIdle = 25,
      maxConnections = config.redisMaxConnections
    )

  object RedisOps {
    import com.redis.RedisClient

    implicit class RedisOperations(rc: RedisClient) {

      def mGet[A](ks: List[String])(implicit format: Format, parse: Parse[A]): List[A] =
        ks match {
          case Nil => Nil
          // Keys are split into head and tail to fit the variadic call. Absent keys come back as
          // None and flatten drops them, so for keys a, b, c with b missing the result holds two
          // values and no longer lines up by position; a None reply gives an empty list.
          case keys => rc.mget(keys.head, keys.tail: _*).map(_.flatten).getOrElse(List.empty[A])
        }

      /**
       * An empty list returns without contacting Redis, as in the three helpers below.
       */
      def mSet[A](kvs: List[(String, A)]): Unit = kvs match {
        case xs if xs.nonEmpty => rc.mset(kvs: _*)
        case _ =>
      }

      def mDel(ks: List[String]): Unit = ks match {
        case xs if xs.nonEmpty => rc.del(xs.head, xs.tail: _*)
        case _ =>
      }

      def msrem(k: String, members: List[String]): Unit = members match {
        case xs if xs.nonEmpty => rc.srem(k, xs.head, xs.tail: _*)
        case _ =>
      }

      def msadd(k: String, members: List[String]): Unit = members match {
        case xs if xs.nonEmpty => rc.sadd(k, xs.head, xs.tail: _*)
        case _ =>
      }
    }
  }
}
