package flipboard.gui.dialog;

/**
 * The callbacks of FLVideoDialogFragment: those of every app dialog.
 */
public abstract class FLDialogResponse extends FLDialogAdapter {
}
