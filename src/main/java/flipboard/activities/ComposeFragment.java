package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import flipboard.app.R;
import flipboard.gui.FLMentionEditText;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.rx.ObserverAdapter;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The composer hosted by ComposeActivity: a post about an item (arguments "sid" and
 * "item_id_string", as for the comments screen) that goes to the item's conversation; without
 * an item, a post into the section "sid", which becomes a new item of it.
 */
public class ComposeFragment extends Fragment {
    /** The item the post is about; null when the arguments name none that can be found. */
    public FeedItem item;
    private String sectionId;
    private Section section;
    private FLMentionEditText input;
    private boolean sent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        sectionId = arguments == null ? null : arguments.getString("sid");
        String itemId = arguments == null ? null : arguments.getString("item_id_string");
        section = sectionId == null ? null : FlipboardManager.instance.getUser().getSectionById(sectionId);
        if (section != null && itemId != null) {
            item = section.findItemById(itemId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new FLMentionEditText(inflater.getContext());
        input.setHint(R.string.comment_hint);
        input.setMinLines(3);
        int padding = getResources().getDimensionPixelSize(R.dimen.spacing_medium);
        input.setPadding(padding, padding, padding, padding);
        return input;
    }

    /** True when text was typed and not sent. */
    public boolean hasUnsavedChanges() {
        return !sent && input != null && input.getStrippedText().length() > 0;
    }

    /** Posts the text; on success the screen closes, on failure the text stays and an error shows. */
    public void send() {
        final FlipboardActivity activity = (FlipboardActivity) getActivity();
        String text = input == null ? "" : input.getStrippedText();
        if (activity == null || text.isEmpty()) {
            return;
        }
        if (item == null ? sectionId == null : item.getPrimaryItem().getSocialId() == null) {
            activity.getToast().showError(getString(R.string.account_login_error_message_internal_error));
            return;
        }
        (item == null ? FlapClient.getClient().post(sectionId, text)
                : FlapClient.getClient().comment(item.getPrimaryItem().getSocialId(), text, input.getMentions() == null ? Collections.<String>emptyList() : input.getMentions()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<FlapObjectResult>() {
                    @Override
                    public void onNext(FlapObjectResult result) {
                        if (result.success) {
                            sent = true;
                            if (item == null && section != null) {
                                Section.refresh(section, true);
                            }
                            if (activity.isRunning()) {
                                activity.finish();
                            }
                        } else if (activity.isRunning()) {
                            activity.getToast().showError(result.errormessage != null ? result.errormessage : getString(R.string.account_login_error_message_internal_error));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (activity.isRunning()) {
                            activity.getToast().showError(activity.getString(R.string.account_login_error_message_internal_error));
                        }
                    }
                });
    }
}
