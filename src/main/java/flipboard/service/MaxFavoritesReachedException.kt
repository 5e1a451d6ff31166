package flipboard.service

/** The server refused a new favourite: the home already holds the most it may (error 105). */
class MaxFavoritesReachedException(message: String?) : FlapClient.FlapException(105, message)
