/*
 * Holds one live stream's ID, name, guide channel ID and URL; all nullable.
 */
package com.ralvaro.smartersvip.model

class LiveStreamsDBModel {
    var streamId: String? = null
    var name: String? = null
    var epgChannelId: String? = null
    var streamUrl: String? = null
}
