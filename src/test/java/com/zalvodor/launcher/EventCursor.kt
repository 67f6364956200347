package com.zalvodor.launcher

import org.robolectric.fakes.BaseCursor

// One upcoming calendar instance (title, begin, all day) for ShadowContentResolver.setCursor.
class EventCursor(private val title: String, private val begins: Long) : BaseCursor() {
    override fun moveToFirst() = true
    override fun getString(column: Int) = title
    override fun getLong(column: Int) = begins
    override fun getInt(column: Int) = 0
    override fun close() = Unit
}
