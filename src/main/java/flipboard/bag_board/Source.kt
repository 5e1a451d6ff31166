package flipboard.bag_board

import flipboard.model.Image

/**
 * One of the user's sections offered as a source of a bag board; the user selects it or not.
 */
class Source(val remoteId: String, val title: String, val subtitle: String?, val image: Image?, val centerCropImage: Boolean) {
    var isSelected = false
}
