/*
 * Lets the user edit nickname, notice word, gender and head picture, then save them. onCreate
 * fills the form from XApplication.currentUser and reads sexModifyTag from the intent. It also
 * prepares a file in a danmeng directory on external storage as the target for the head picture.
 * Tapping the head image offers camera or album: the camera writes straight into photoFile, and an
 * album pick is cropped into photoFile. onActivityResult shows that file once it is written. Save
 * hands photoFile to UserManager and sends the form through the presenter, and EventBus events
 * bring back the user, the picture result and the update that closes the screen.
 */
package com.obnovan.danmeng.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obnovan.danmeng.R;
import com.obnovan.danmeng.network.UpdateModel;
import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.network.ApiResponses.UserInfoUpdated;
import com.obnovan.danmeng.network.ApiResponses.HeadPicResult;
import com.obnovan.danmeng.network.ApiResponses.UserAppInfoHolder;
import com.obnovan.danmeng.bean.User;
import com.obnovan.danmeng.presenter.BasePresenter;
import com.obnovan.danmeng.presenter.UserInfoPresenter;
import com.obnovan.danmeng.presenter.impl.AccountPresenter;
import com.obnovan.danmeng.util.AppUtils;
import com.obnovan.danmeng.util.ImageCompressor;

import io.rong.eventbus.EventBus;

import java.io.File;

public class EditDataActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = EditDataActivity.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * camera, album and crop results apart.
     */
    private static final int REQUEST_CAPTURE_PHOTO = 1;
    private static final int REQUEST_PICK_ALBUM = 2;
    private static final int REQUEST_CROP_PHOTO = 3;
    private EditText nicknameEdit;
    private TextView sexText;
    private SimpleDraweeView headImage;
    private Uri cropOutputUri;
    private Uri captureUri;
    private User currentUser;
    private EditText noticeWordEdit;

    private File photoFile;
    /**
     * Read from the intent extra and 0 when the extra is absent. A value of 1 blocks the gender
     * dialog and makes saveProfile send no gender.
     */
    private int sexModifyTag;
    /**
     * Gender code as used throughout this screen: 1 male, 0 female, 2 kept secret. The gender
     * dialog changes it, and it is only sent when Save is pressed.
     */
    private int sex;
    private String nickName;
    private String noticeWord;

    /**
     * Supplies the presenter through createPresenter. The rest of the class casts presenter to
     * UserInfoPresenter, so whatever is returned here must implement it.
     */
    protected UserInfoPresenter newPresenter() {
        return new AccountPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_data);
        // Falls back to the application-wide user, so the setUser call in onStart gets that user
        // instead of null when UserManager has none yet.
        if (UserManager.currentUser == null) {
            UserManager.currentUser = XApplication.currentUser;
        }
        ((UserInfoPresenter) presenter).onStart();
        sexModifyTag = getIntent().getIntExtra("sexModifyTag", 0);
        sex = XApplication.currentUser.getSex();
        nickName = XApplication.currentUser.getNickName();
        noticeWord = XApplication.currentUser.getNoticeWord();
        // Registered here and unregistered in onDestroy. The onEventMainThread methods below only
        // receive events between those two calls.
        EventBus.getDefault().register(this);
        initDefaultBackButton();
        setTitleText(getString(R.string.edit_profile));


        nicknameEdit = (EditText) findViewById(R.id.etNickname);
        nicknameEdit.setText(nickName);
        noticeWordEdit = (EditText) findViewById(R.id.etQianming);
        noticeWordEdit.setText(noticeWord);

        sexText = (TextView) findViewById(R.id.tvChooseSex);
        sexText.setOnClickListener(this);
        // A code other than 0, 1 or 2 leaves the label as the layout defines it.
        if (sex == 1) {
            sexText.setText(getString(R.string.male));
        } else if (sex == 0) {
            sexText.setText(getString(R.string.female));
        } else if (sex == 2) {
            sexText.setText(getString(R.string.keep_secret));
        }

        headImage = (SimpleDraweeView) findViewById(R.id.img_head_portrait);
        headImage.setOnClickListener(this);

        String dirName = File.separator  +"danmeng";
        // The name is the current time in milliseconds plus .png. The directory is created only
        // here; openCamera and the album branch later make new files in the same directory without
        // calling mkdirs.
        photoFile = new File(Environment.getExternalStorageDirectory() + dirName, System.currentTimeMillis() + ".png");
        photoFile.getParentFile().mkdirs();

        // Both URIs start out naming the same file. openCamera and the album branch each replace
        // photoFile together with the one URI they use.
        cropOutputUri = Uri.fromFile(photoFile);
        captureUri = Uri.fromFile(photoFile);


        addTitleText(false, true, R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager.getInstance().uploadHeadPic(photoFile.getAbsolutePath());
                saveProfile();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setUser runs only while no user is set, so later starts leave whatever picture the head
        // image already shows.
        if (currentUser == null) {
            setUser(UserManager.currentUser);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected BasePresenter createPresenter() {
        return this.newPresenter();
    }

    @Override
    public void onClick(View view) {
        // One builder serves both branches. Each branch creates its own dialog from it, shows it,
        // and then replaces the window content with an inflated layout.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (view.getId()) {
            case R.id.img_head_portrait: //click head portrait
                final Dialog photoDialog = builder.create();
                photoDialog.show();
                Window photoDialogWindow = photoDialog.getWindow();
                View photoView = null;
                photoDialogWindow.setBackgroundDrawableResource(R.color.transparent);
                photoDialogWindow.setWindowAnimations(R.style.sendgift_style);
                photoView = View.inflate(this, R.layout.takepic_dialog, null);
                photoDialogWindow.setContentView(photoView);
                TextView cameraText = (TextView) photoView.findViewById(R.id.tvCamera);
                TextView albumText = (TextView) photoView.findViewById(R.id.tvAlbum);
                TextView cancleText = (TextView) photoView.findViewById(R.id.tvCancle);
                cancleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoDialog.dismiss();
                    }
                });
                cameraText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each option dismisses the dialog before starting the next activity, so
                        // the dialog is not left open on return.
                        photoDialog.dismiss();
                        openCamera();
                    }
                });
                albumText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        photoDialog.dismiss();
                        openAlbum();
                    }
                });
                break;
            case R.id.tvChooseSex: //click sex
                // A tag of 1 only shows a toast. Otherwise a three-option dialog sets both the
                // label and the sex field, and the choice takes effect only when Save is pressed.
                if (sexModifyTag == 1) {
                    AppUtils.showToast(EditDataActivity.this, getString(R.string.can_not_repeat_modify_gender));
                } else {
                    final Dialog sexDialog = builder.create();
                    sexDialog.show();
                    Window sexDialogWindow = sexDialog.getWindow();
                    View sexView = null;
                    sexDialogWindow.setBackgroundDrawableResource(R.color.transparent);
                    sexView = View.inflate(this, R.layout.choosesex_dialog, null);
                    sexDialogWindow.setContentView(sexView);


                    TextView boyText = (TextView) sexView.findViewById(R.id.tvBoy);
                    TextView girlText = (TextView) sexView.findViewById(R.id.tvGirl);
                    TextView secretText = (TextView) sexView.findViewById(R.id.tvSecret);
                    boyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sexDialog.dismiss();
                            sexText.setText(getString(R.string.male));
                            sex = 1;
                        }
                    });
                    girlText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sexDialog.dismiss();
                            sexText.setText(getString(R.string.female));
                            sex = 0;
                        }
                    });
                    secretText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sexDialog.dismiss();
                            sexText.setText(getString(R.string.keep_secret));
                            sex = 2;
                        }
                    });
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result: the photo that the camera wrote to captureUri is scaled to at most 600 by
        // 600 pixels, saved back over photoFile (the same file), and shown. If compression returns
        // null, the head image keeps its previous picture.
        if(requestCode == REQUEST_CAPTURE_PHOTO){
            ImageCompressor.CompressOptions options = new ImageCompressor.CompressOptions();
            options.maxWidth = 600;
            options.maxHeight = 600;
            ImageCompressor compressor = new ImageCompressor();
            options.sourceUri = captureUri;
            Bitmap bitmap = compressor.compressImage(this, options);
            if (bitmap != null) {
                AppUtils.saveBitmapTo(bitmap, photoFile.getAbsolutePath());
                headImage.setImageURI(photoFile.toURI().toString());
            }

        }else if(requestCode == REQUEST_PICK_ALBUM){
            // Nothing happens when the result carries no image URI.
            if(data != null && data.getData() != null){
                // An album pick gets a fresh timestamped photoFile, and cropOutputUri is pointed
                // at it so the crop writes a new file. captureUri is left unchanged.
                String dirName = File.separator  +"danmeng";
                photoFile = new File(Environment.getExternalStorageDirectory() + dirName, System.currentTimeMillis() + ".png");
                cropOutputUri = Uri.fromFile(photoFile);
                cropImage(data.getData());
            }

        }else  if(requestCode == REQUEST_CROP_PHOTO && resultCode == RESULT_OK){
            // Only a successful crop is shown. The crop wrote to cropOutputUri, which names the
            // same file as photoFile.
            headImage.setImageURI(photoFile.toURI().toString());
        }
    }



    /**
     * Each User event replaces currentUser and reloads the head image from that user's icon URL.
     */
    public void onEventMainThread(User user) {
        setUser(user);
    }
    public void onEventMainThread(UserAppInfoHolder holder) {
        UpdateModel.getInstance().showUpdateDialog(this, holder);
    }
    /**
     * Only a valid icon URL is loaded into the head image, as an image URI.
     */
    public void onEventMainThread(HeadPicResult holder) {
        if (holder.valid) {
            headImage.setImageURI(holder.iconUrl);
        }
    }
    /**
     * Any UserInfoUpdated event closes this screen.
     */
    public void onEventMainThread(UserInfoUpdated event) {
        this.finish();

    }

    /**
     * Each camera launch creates a new timestamped file and points captureUri at it. EXTRA_OUTPUT
     * asks the camera app to write the full photo there, and the REQUEST_CAPTURE_PHOTO branch then
     * reads it from that file.
     */
    private void openCamera() {
        String dirName = File.separator  +"danmeng";
        photoFile = new File(Environment.getExternalStorageDirectory() + dirName, System.currentTimeMillis() + ".png");
        captureUri = Uri.fromFile(photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, REQUEST_CAPTURE_PHOTO);
    }

    private void openAlbum(){
        // Picks from the external image collection. The chosen item's URI comes back as the data
        // of the result Intent.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICK_ALBUM);

    }

    private void cropImage(Uri imageUri){
        // Asks an activity handling this crop action for a square crop scaled to 600 by 600. The
        // result is written to cropOutputUri in JPEG format rather than returned in the result
        // Intent, since return-data is false.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 600);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    private void saveProfile() {
        // Gender is sent as its code in text, e.g. kept secret becomes "2". Nickname and notice
        // word are read from the edit boxes at save time, not from the fields filled in onCreate.
        String sexStr = String.valueOf(sex);
        // Gender may only be changed once; send no value when it was already changed
        if (sexModifyTag == 1) {
            sexStr = null;
        }
        ((UserInfoPresenter) presenter).updateUserInfo(nicknameEdit.getText().toString(), noticeWordEdit.getText().toString(), sexStr );
    }

    private void setUser(User user) {
        // user must be non-null, because its icon URL is read immediately.
        currentUser = user;
        headImage.setImageURI(currentUser.getIconUrl());
    }
}
