/*
 * Holds a category's ID, name and item count; every field starts null.
 */
package com.ralvaro.smartersvip.model

open class LiveStreamCategoryIdDBModel {
    var liveStreamCategoryID: String? = null
    var liveStreamCategoryName: String? = null
    var liveStreamCounter: Int? = null
}
