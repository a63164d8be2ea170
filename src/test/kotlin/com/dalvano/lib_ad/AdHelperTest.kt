/*
 * Checks that getFirstPositionId reads only the first entry of Positions. A null first entry, or
 * one whose id is null, gives an empty string even when a later entry has an id, while a set first
 * id comes back as is.
 */
package com.dalvano.lib_ad

import com.dalvano.lib_ad.bean.Positions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdHelperTest {
    @Test
    fun firstPositionIdIsEmptyForANullEntryOrANullId() {
        assertEquals("", AdHelper.getFirstPositionId(Positions(listOf(null, Positions.Position("p2")))))
        assertEquals("", AdHelper.getFirstPositionId(Positions(listOf(Positions.Position(null)))))
        assertEquals("p1", AdHelper.getFirstPositionId(Positions(listOf(Positions.Position("p1"), null))))
    }
}
