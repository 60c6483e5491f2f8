/*
 * Wire strings for the two receipt kinds, delivered and read.
 */
package com.lantezo.app.data.remote.model

/** 收执 type */
object ReceiptType {
  const val DELIVERED = "delivered"
  const val READ = "read"
}
