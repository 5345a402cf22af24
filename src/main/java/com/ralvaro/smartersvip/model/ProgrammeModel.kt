package com.ralvaro.smartersvip.model

/**
 * One programme of a channel's guide; start and stop are epoch milliseconds.
 */
class ProgrammeModel(val title: String?, val start: Long, val stop: Long)
