/*
 * Shows an item's preview above a list of its comments and lets a tapped comment start a reply.
 * loadComments fetches the comment JSON on a background thread, builds display rows and a matching
 * list of author usernames, then swaps both into the adapter and the authors list on the main
 * thread. The click listener relies on those two lists staying index-aligned. onCommentaryChanged
 * runs the same fetch again whenever the item's commentary changes. A fetch needs setItem to have
 * given an item with a social id, and taps do nothing until setCommentInput is called. The static
 * comment cache is shared by every instance.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The social card of an item: a preview of the item above the list of its comments, which it
 * fetches from the content server. A draft comment is kept across openings in the comment cache.
 */
public class CommentsView extends LinearLayout implements FeedItem.CommentaryChangedObserver {

    /** A draft comment on item, with the item it replies to. */
    public static class CommentCacheObject {
        public final FeedItem item;
        public final CharSequence text;
        public final FeedItem itemReplyingTo;

        public CommentCacheObject(FeedItem item, CharSequence text, FeedItem itemReplyingTo) {
            this.item = item;
            this.text = text;
            this.itemReplyingTo = itemReplyingTo;
        }
    }

    /** The item's title, domain and image, above the comments. */
    public static class Preview extends LinearLayout {
        public final TextView titleView;
        public final TextView domainView;
        public final ImageView imageView;

        Preview(Context context) {
            super(context);
            setOrientation(VERTICAL);
            int padding = getResources().getDimensionPixelSize(R.dimen.spacing_medium);
            setPadding(padding, padding, padding, padding);
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setVisibility(GONE);
            // The image is 160dp tall, and dp is turned into pixels by multiplying by the screen
            // density, e.g. 320 px at density 2.0. It starts GONE, so it takes no space until it
            // is shown.
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * getResources().getDisplayMetrics().density)));
            titleView = new TextView(context);
            titleView.setTextSize(18);
            addView(titleView);
            domainView = new TextView(context);
            addView(domainView);
        }
    }

    /**
     * Static, so one draft outlives the view and is shared by every CommentsView; since it is
     * private, it is read and written only through the two static accessors below.
     */
    private static CommentCacheObject commentCache;

    public final Preview preview;
    public final ListView list;
    private final ArrayAdapter<String> adapter;
    /**
     * Usernames index-aligned with the adapter's rows. An entry is null when a comment had no
     * authorUsername, and taps on such a row are ignored.
     */
    private final List<String> authors = new ArrayList<>();
    private Section section;
    private FeedItem item;
    private ConfigService configService;
    private FLMentionEditText commentInput;

    public CommentsView(Context context) {
        this(context, null);
    }

    public CommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preview = new Preview(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        list = new ListView(context);
        list.setClipToPadding(false);
        // Backed by a growable ArrayList so that clear() and addAll() in loadComments can replace
        // the rows; a fixed-size list would throw on them.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // Tapping a comment starts a reply that mentions its author.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes authors directly, which works because both lists are
                // replaced together in one main-thread step.
                if (commentInput != null && authors.get(position) != null) {
                    // Replaces any draft text with the mention, e.g. "@reader " for username
                    // reader, then puts the cursor after the trailing space.
                    commentInput.setText("@" + authors.get(position) + " ");
                    commentInput.setSelection(commentInput.length());
                    commentInput.requestFocus();
                }
            }
        });
        // A height of 0 with weight 1 makes the list take all the height the preview leaves free.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public static CommentCacheObject getCommentCache() {
        return commentCache;
    }

    public static void setCommentCache(CommentCacheObject cache) {
        commentCache = cache;
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public FeedItem getItem() {
        return item;
    }

    public void setItem(FeedItem item) {
        this.item = item;
    }

    public ConfigService getConfigService() {
        return configService;
    }

    public void setConfigService(ConfigService configService) {
        this.configService = configService;
    }

    public void setCommentInput(FLMentionEditText commentInput) {
        this.commentInput = commentInput;
    }

    public void setPreviewClickListener(View.OnClickListener listener) {
        preview.setOnClickListener(listener);
    }

    @Override
    public void onCommentaryChanged(FeedItem changed) {
        // Reloads with no user to scroll to.
        loadComments(true, null);
    }

    /**
     * Fetches the item's comments, oldest first, and shows them; with fromUser the list moves to
     * that user's latest comment. A failed fetch leaves the list as it was.
     */
    public void loadComments(boolean refresh, final String fromUser) {
        // The social id is read once on the calling thread, so the background fetch uses the item
        // that was current at call time even if setItem changes it meanwhile. When there is no
        // item or no social id, nothing is fetched.
        final String socialId = item == null ? null : item.getSocialId();
        if (socialId == null) {
            return;
        }
        FlipboardManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Rows and authors are collected in local lists off the main thread and handed
                // over only after the whole response has parsed, so a failure partway through
                // shows no partial list.
                final List<String> rows = new ArrayList<>();
                final List<String> rowAuthors = new ArrayList<>();
                try {
                    // The URL builder encodes the social id as the socialId query parameter of the
                    // comments endpoint.
                    HttpUrl url = HttpUrl.get(FlapClient.baseUrl() + "comments").newBuilder().addQueryParameter("socialId", socialId).build();
                    Response response = FlapClient.httpClient().newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        // The status code is not checked. A body that is not a JSON object throws,
                        // and the catch below handles it.
                        JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
                        // A response without commentary gives an empty list, and that clears the
                        // comments on screen.
                        JsonArray commentary = answer.has("commentary") ? answer.getAsJsonArray("commentary") : new JsonArray();
                        for (JsonElement element : commentary) {
                            JsonObject comment = element.getAsJsonObject();
                            String author = string(comment, "authorDisplayName");
                            // A comment without authorDisplayName shows only its text, with no
                            // "name: " prefix.
                            rows.add((author == null ? "" : author + ": ") + string(comment, "text"));
                            rowAuthors.add(string(comment, "authorUsername"));
                        }
                    } finally {
                        // Closed in finally so the connection is released even when parsing
                        // throws.
                        response.close();
                    }
                } catch (Exception e) {
                    FlipboardManager.logger.warn("comments of %s not loaded: %s", socialId, e);
                    return;
                }
                FlipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are swapped in the same main-thread step so that tap
                        // positions keep matching rows.
                        authors.clear();
                        authors.addAll(rowAuthors);
                        adapter.clear();
                        adapter.addAll(rows);
                        // lastIndexOf picks the newest matching comment because rows run oldest
                        // first; e.g. authors [a, b, a] with fromUser a selects row 2. With no
                        // match the result is -1 and the scroll position is left alone.
                        int selection = fromUser == null ? -1 : rowAuthors.lastIndexOf(fromUser);
                        if (selection >= 0) {
                            list.setSelection(selection);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns null for a missing or JSON-null member; primitives go through getAsString, so a
     * number comes back as its text. A nested object or array throws, and the fetch's catch
     * handles it.
     */
    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
