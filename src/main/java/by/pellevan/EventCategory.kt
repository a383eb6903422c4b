/*
 * Category that EventsQueue.enqueue takes and only writes into its log line.
 */
package by.pellevan

internal enum class EventCategory { DEFAULT }
