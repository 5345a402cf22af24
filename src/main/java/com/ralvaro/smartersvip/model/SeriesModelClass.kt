package com.ralvaro.smartersvip.model

/**
 * One dashboard row of series: the category with the poster index to select and its series.
 */
class SeriesModelClass : LiveStreamCategoryIdDBModel() {
    var currentIndexPosition: Int? = null
    var seriesList: ArrayList<SeriesDBModel> = ArrayList()
}
