package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

/**
 * Username input that judges what is typed and tells its listener each time its state changes. A
 * username is 3 to 15 letters, digits or underscores; an empty one is valid only when empty input
 * is allowed (the name is then left as it is).
 */
public class UsernameEditText extends FLEditText {
    public enum State {
        EMPTY, INVALID_USERNAME, VALID_USERNAME
    }

    public interface OnStateChangedListener {
        void onStateChanged(State previous, State current);
    }

    private static final String USERNAME_PATTERN = "[A-Za-z0-9_]{3,15}";

    private State state;
    private boolean allowEmptyInput;
    private OnStateChangedListener onStateChangedListener;

    public UsernameEditText(Context context) {
        this(context, null);
    }

    public UsernameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = State.EMPTY;
        addTextChangedListener(new FLTextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                updateState();
            }
        });
    }

    public State getState() {
        return state;
    }

    public void setAllowEmptyInput(boolean allowEmptyInput) {
        this.allowEmptyInput = allowEmptyInput;
        updateState();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.onStateChangedListener = listener;
    }

    private void updateState() {
        String text = getText() == null ? "" : getText().toString();
        State current;
        if (text.isEmpty()) {
            current = allowEmptyInput ? State.VALID_USERNAME : State.EMPTY;
        } else {
            current = text.matches(USERNAME_PATTERN) ? State.VALID_USERNAME : State.INVALID_USERNAME;
        }
        if (current != state) {
            State previous = state;
            state = current;
            if (onStateChangedListener != null) {
                onStateChangedListener.onStateChanged(previous, current);
            }
        }
    }
}
