/*
 * Holds the recorded and motion time ranges that the timeline draws.
 */
package com.privivik.onesecure

class Tracks(val records: List<LongRange>, val motions: List<LongRange>)
