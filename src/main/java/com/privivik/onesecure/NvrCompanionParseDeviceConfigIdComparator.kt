/*
 * Orders Device objects by ascending id, for sorting or sorted collections.
 */
package com.privivik.onesecure

class NvrCompanionParseDeviceConfigIdComparator : Comparator<Device> {
    override fun compare(first: Device, second: Device): Int = compareValues(first.id, second.id)
}
