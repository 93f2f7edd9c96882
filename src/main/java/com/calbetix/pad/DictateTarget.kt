/*
 * Two fixed choices, Message and Cursor, with no behaviour attached.
 */
package com.calbetix.pad

enum class DictateTarget { Message, Cursor }
