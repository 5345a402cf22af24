package com.ralvaro.smartersvip.model

/**
 * One dashboard row of movies: the category with the poster index to select and its movies.
 */
class MoviesModelClass : LiveStreamCategoryIdDBModel() {
    var currentIndexPosition: Int? = null
    var moviesList: ArrayList<LiveStreamsDBModel> = ArrayList()
}
