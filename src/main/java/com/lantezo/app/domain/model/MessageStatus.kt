/*
 * Lists the five states a message can be in, from SENDING to FAILED.
 */
package com.lantezo.app.domain.model

enum class MessageStatus { SENDING, SENT, DELIVERED, READ, FAILED }
