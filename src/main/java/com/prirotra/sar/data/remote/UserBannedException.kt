package com.prirotra.sar.data.remote

/**
 * Thrown when the user is banned; [reason] carries the ban reason.
 */
class UserBannedException(val reason: String?) : Exception("user_banned")
