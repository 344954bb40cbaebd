/*
 * Calls the agreement and music services built by AgreementServiceFactory against the running stub
 * server and checks the parsed responses: the agreement config, a paged search, a column's
 * sub-columns and one column's songs.
 */
package com.network.api

import com.hbht.music.haiqu.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgreementServiceFactoryTest {

    @Before
    fun startStub() = StubServer.start()

    /**
     * Every request carries the a and tc entries plus the given pairs; hashMapOf puts entries in
     * order, so a later pair with the same key would replace an earlier one.
     */
    private fun params(vararg pairs: Pair<String, Any>) = hashMapOf<String, Any>("a" to "", "tc" to "t", *pairs)

    @Test
    fun eachCallReturnsWhatTheStubComputed() = runBlocking {
        val config = AgreementServiceFactory(1).getService().getAgreementConfig()
        assertEquals(200, config.code)
        assertEquals(listOf(1, 2, 7, 8), config.data!!.map { it!!.protocolType })
        assertEquals("${StubServer.BASE}/agreement/page/user", config.data!![1]!!.protocolUrl)

        val music = AgreementServiceFactory(2).getService()
        // px is the zero-based page index: page 1 of 20 rows for bgm holds songs 21 to 25, so it
        // has five rows because the search matches 25 in all.
        val secondPage = music.getSearchLbList(params("w" to "bgm", "px" to 1, "ps" to 20)).data!!
        assertEquals(listOf("热门BGM 21", "热门BGM 25"), listOf(secondPage.first().name, secondPage.last().name))
        assertEquals(5, secondPage.size)
        // A search with no match yields null data rather than an empty list.
        assertNull(music.getSearchLbList(params("w" to "nothing-like-this", "px" to 0, "ps" to 20)).data)

        val cols = music.getColumnSub(params("id" to "324821", "px" to 0, "ps" to 20)).data!!.cols!!
        assertEquals(15, cols.size)
        assertEquals("轮播图", cols[0].name)

        // Songs come back with their url set to the stub's audio path, built from the song id.
        val songs = music.getColumnList(params("id" to cols[8].id!!, "px" to 0, "ps" to 20)).data!!
        assertEquals(8, songs.size)
        assertEquals("${StubServer.BASE}/music/audio/${songs[0].id}.wav", songs[0].url)
    }
}
