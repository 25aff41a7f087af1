/*
 * Orders Device objects by ascending id, for sorting or sorted collections.
 * Sorts Device objects by ascending id; compareValues puts null ids first.
 */
package com.privivik.onesecure

class DeviceIdComparator : Comparator<Device> {
    override fun compare(first: Device, second: Device): Int = compareValues(first.id, second.id)
}
