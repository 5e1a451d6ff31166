/*
 * Lets the user pick an avatar and keeps the choice as one string in avatarUrls[0]. onCreate seeds
 * that slot from the instance retained across a configuration change, or else from the "flipboard"
 * account's profile image. choosePicture shows a list dialog offering the camera, the photo
 * library, the profile images of other linked accounts, and a default avatar. Account and default
 * picks update the slot and the view at once. Camera and library picks come back through
 * onActivityResult, which stores the returned URI only after the image loads, then refreshes the
 * view through updateAvatarView.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.util.Load;
import flipboard.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public abstract class ChooseAvatarActivity extends FlipboardActivity {
    /**
     * One-element holder whose index 0 is the current avatar. It holds a URL or URI string, or an
     * empty string for the default avatar. It stays null when no flipboard account supplied an
     * image. Being an array lets the retained instance and the callbacks share the same slot.
     */
    protected String[] avatarUrls;
    Log log = Log.getLog("avatar chooser");
    /**
     * Content URI of the file the camera app is asked to write. onActivityResult uses it to revoke
     * the grant and as a fallback when the result intent carries no data.
     */
    Uri imageUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Object lastAvatarUrls;
        super.onCreate(savedInstanceState);
        // After a configuration change this is the array from
        // onRetainCustomNonConfigurationInstance, so an unsaved pick survives rotation. On a fresh
        // start it is null and the slot is seeded below.
        lastAvatarUrls = getLastCustomNonConfigurationInstance();
        this.avatarUrls = (String[]) lastAvatarUrls;
        if (this.avatarUrls == null) {
            this.avatarUrls = new String[1];
            Account flipboardAccount = FlipboardManager.instance.getUser().getAccount("flipboard");
            if (flipboardAccount != null) {
                this.avatarUrls[0] = flipboardAccount.getProfileImageUrl();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing on each start makes the view match avatarUrls[0], including a value restored
        // in onCreate.
        updateAvatarView();
    }

    /**
     * titles and images are parallel lists indexed by dialog row. Each image entry is either an
     * Integer drawable resource or a String URL, and getView picks the local or remote icon by
     * that type.
     */
    public void choosePicture(View v) {
        this.log.debug("choose image");
        final List<String> titles = new ArrayList();
        final List<Object> images = new ArrayList();
        titles.add(getString(R.string.choose_avatar_camera));
        images.add(Integer.valueOf(R.drawable.icon_camera));
        titles.add(getString(R.string.choose_avatar_photo_library));
        images.add(Integer.valueOf(R.drawable.icon_photos));
        // Index of the first account row, which is 2 here. With two accounts the rows are 0
        // camera, 1 library, 2 and 3 accounts, and 4 default, so choosing row 3 maps to
        // accountServices.get(1).
        final int categoryStartIndex = titles.size();
        List<ConfigService> serviceList = FlipboardManager.getConfigServices();
        final List<ConfigService> accountServices = new ArrayList();
        for (ConfigService service : serviceList) {
            Account serviceAccount = flipboardManager.getUser().getAccount(service.id);
            // Keeps only services that have an account with a profile image, and drops the one
            // named "flipboard", so only other linked accounts offer their photo.
            if (serviceAccount != null && serviceAccount.getProfileImageUrl() != null && !"flipboard".equalsIgnoreCase(service.getName())) {
                accountServices.add(service);
            }
        }
        for (ConfigService service : accountServices) {
            Account account = flipboardManager.getUser().getAccount(service.id);
            this.log.debug("Adding image %s for service %s", account.getProfileImageUrl(), service.getName());
            titles.add(Format.format("%s (%s)", service.getName(), account.getName()));
            images.add(account.getProfileImageUrl());
        }
        titles.add(getString(R.string.choose_avatar_default));
        images.add(Integer.valueOf(R.drawable.icon_default_avatar));
        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        dialog.setTitle(R.string.choose_avatar_source);
        dialog.listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public Object getItem(int i) {
                return titles.get(i);
            }

            @Override
            public long getItemId(int i) {
                return (long) i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A new row is inflated on every call; the recycled view argument is not reused.
                LinearLayout wrapper = (LinearLayout) View.inflate(ChooseAvatarActivity.this, R.layout.section_picker_row, null);
                if (images.get(i) instanceof Integer) {
                    ImageView imageView = (ImageView) wrapper.findViewById(R.id.service_icon);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(((Integer) images.get(i)).intValue());
                    wrapper.findViewById(R.id.service_icon_remote).setVisibility(View.GONE);
                } else if (images.get(i) instanceof String) {
                    ImageView imageViewRemote = (ImageView) wrapper.findViewById(R.id.service_icon_remote);
                    imageViewRemote.setVisibility(View.VISIBLE);
                    Load.with(imageViewRemote.getContext()).circleCrop().load((String) images.get(i)).into(imageViewRemote);
                    wrapper.findViewById(R.id.service_icon).setVisibility(View.GONE);
                }
                ((TextView) wrapper.findViewById(R.id.section_picker_title)).setText(titles.get(i));
                return wrapper;
            }
        };
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public final void onItemChosen(DialogFragment dialog, int which) {
                // Dispatch by row: 0 is the camera, 1 is the library, the last row is the default,
                // and every row in between is an account.
                if (which == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ChooseAvatarActivity.this.imageUri = null;
                    // A timestamp name gives each capture its own file. If createFile returns
                    // null, no EXTRA_OUTPUT is set and imageUri stays null, so the result must
                    // then come from the intent's data.
                    File file = AndroidUtil.createFile(ChooseAvatarActivity.this.getApplicationContext(), "avatar_images", System.currentTimeMillis() + ".jpg");
                    if (file != null) {
                        ChooseAvatarActivity.this.imageUri = FileProvider.getUriForFile(ChooseAvatarActivity.this.getApplicationContext(), ChooseAvatarActivity.this.getApplicationContext().getResources().getString(R.string.file_provider_authority), file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, ChooseAvatarActivity.this.imageUri);
                    }
                    // Every activity that can handle the capture intent gets read and write access
                    // to the URI, so whichever app the user picks can write the file.
                    List<ResolveInfo> resolvedIntentActivities = ChooseAvatarActivity.this.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                        if (ChooseAvatarActivity.this.imageUri != null) {
                            ChooseAvatarActivity.this.getApplicationContext().grantUriPermission(resolvedIntentInfo.activityInfo.packageName, ChooseAvatarActivity.this.imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                    // Request code 8281 marks a camera result for onActivityResult.
                    dialog.getActivity().startActivityForResult(intent, 8281);
                } else if (which == 1) {
                    Intent intent = new Intent();
                    intent.setFlags(524288);
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 8282 marks a library result.
                    dialog.getActivity().startActivityForResult(intent, 8282);
                } else if (which == titles.size() - 1) {
                    // The empty string marks the default avatar; the view is set straight to the
                    // drawable.
                    ChooseAvatarActivity.this.avatarUrls[0] = "";
                    ((ImageView) ChooseAvatarActivity.this.findViewById(R.id.avatar_view)).setImageResource(R.drawable.no_avatar_default);
                } else {
                    // Subtracting categoryStartIndex turns the row index into a position in
                    // accountServices.
                    Account acc = ChooseAvatarActivity.this.flipboardManager.getUser().getAccount(accountServices.get(which - categoryStartIndex).id);
                    ChooseAvatarActivity.this.avatarUrls[0] = acc.getProfileImageUrl();
                    ImageView avatarView = (ImageView) ChooseAvatarActivity.this.findViewById(R.id.avatar_view);
                    Load.with(avatarView.getContext()).circleCrop().load(ChooseAvatarActivity.this.avatarUrls[0]).into(avatarView);
                }
                ChooseAvatarActivity.this.log.debug("Item %d clicked", Integer.valueOf(which));
            }
        };
        dialog.show(getSupportFragmentManager(), "source");
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Returns the same array object, which onCreate takes back after recreation.
        return this.avatarUrls;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // The camera grants are revoked whatever the result code, because the capture activity has
        // finished with the file.
        if (requestCode == 8281 && this.imageUri != null) {
            getApplicationContext().revokeUriPermission(this.imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (resultCode == RESULT_OK && (requestCode == 8281 || requestCode == 8282)) {
            // Prefers a URI in the result data. Otherwise it falls back to imageUri, the file the
            // camera was told to write.
            Uri uri = (imageReturnedIntent == null || imageReturnedIntent.getData() == null) ? this.imageUri : imageReturnedIntent.getData();
            if (uri != null) {
                final Uri chosen = uri;
                // The image is loaded at 256x256 on the io scheduler. Only an emitted image
                // updates the avatar, so a URI that fails to load leaves the previous choice.
                Observable observable = Load.with(this).load(uri.toString()).size(256, 256).asObservable(Schedulers.io());
                observable.subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object image) {
                        // The slot, the view and the HUD are updated on the main thread via
                        // runOnMainThread.
                        FlipboardManager.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stores the local URI string, not a remote URL, as the avatar.
                                ChooseAvatarActivity.this.avatarUrls[0] = chosen.toString();
                                ChooseAvatarActivity.this.updateAvatarView();
                                ChooseAvatarActivity.this.dismissLoadingDialog();
                                ChooseAvatarActivity.this.getInfoHud().showMessage(R.drawable.show_confirmation_dark, ChooseAvatarActivity.this.getString(R.string.create_account_pick_different_avatar_success));
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

    final void updateAvatarView() {
        ImageView avatarView = (ImageView) findViewById(R.id.avatar_view);
        // The null check lets this run when the current layout has no avatar_view.
        if (avatarView != null) {
            Load.with(avatarView.getContext()).circleCrop().placeholder(R.drawable.no_avatar_default).load(this.avatarUrls[0]).into(avatarView);
        }
    }
}
