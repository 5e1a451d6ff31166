package flipboard.gui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import flipboard.model.FeedItem;

/**
 * Comment input: the users named with @ in the text are its mentions, and it remembers the item
 * the comment replies to.
 */
public class FLMentionEditText extends AppCompatEditText {
    private static final Pattern MENTION = Pattern.compile("@(\\w+)");

    private List<String> mentions = new ArrayList<>();
    private String service;
    private FeedItem itemReplyingTo;

    public FLMentionEditText(Context context) {
        super(context);
    }

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The service the comment is posted to. */
    public void setService(String service) {
        this.service = service;
    }

    public FeedItem getItemReplyingTo() {
        return itemReplyingTo;
    }

    public void setItemReplyingTo(FeedItem itemReplyingTo) {
        this.itemReplyingTo = itemReplyingTo;
    }

    /** The usernames mentioned with @ in the text, each once. */
    public List<String> getMentions() {
        return mentions;
    }

    /** Forgets the mentions typed so far. */
    public void clearMentions() {
        mentions = new ArrayList<>();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        List<String> found = new ArrayList<>();
        Matcher matcher = MENTION.matcher(text);
        while (matcher.find()) {
            if (!found.contains(matcher.group(1))) {
                found.add(matcher.group(1));
            }
        }
        mentions = found;
    }

    /** The text as it is posted: without surrounding white space. */
    public String getStrippedText() {
        return getText() == null ? "" : getText().toString().trim();
    }
}
