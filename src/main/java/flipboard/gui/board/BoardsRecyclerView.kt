package flipboard.gui.board

import flipboard.model.TopicInfo

/**
 * The board creator's list of topics.
 */
object BoardsRecyclerView {
    /** The entry that creates a custom board instead of a topic board. */
    class CustomBoardInfo : TopicInfo()
}
