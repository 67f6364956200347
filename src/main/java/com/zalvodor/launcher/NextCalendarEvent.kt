/*
 * Holds one upcoming calendar event: its title, its start time and whether it lasts all day.
 */
package com.zalvodor.launcher

data class NextCalendarEvent(val title: String, val begins: Long, val allDay: Boolean)
