/*
 * Holds one series' ID and name, both null until something sets them.
 */
package com.ralvaro.smartersvip.model

class SeriesDBModel {
    var seriesID: String? = null
    var name: String? = null
}
