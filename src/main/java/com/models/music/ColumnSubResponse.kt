/*
 * Parsed reply listing a column's sub-columns by id and name; data, cols and each field may be
 * null.
 */
package com.models.music

/**
 * A column's sub-columns.
 */
class ColumnSubResponse(
    val code: Int = 0,
    val data: Data? = null
) {
    class Data(
        val cols: List<Col>? = null
    ) {
        class Col(
            val id: String? = null,
            val name: String? = null
        )
    }
}
