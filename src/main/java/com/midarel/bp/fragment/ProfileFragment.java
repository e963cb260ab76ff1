/*
 * Collects a new user's profile (name, sex, height, weight, birthday, phone and a cropped photo)
 * into a UserInfo object. Each field changes through its own dialog, picker or child activity, and
 * each accepted value also sets that field's flag in check_map. The photo passes through several
 * steps: onActivityResult receives the chosen image, asks for storage permission if needed, then
 * starts a square, oval-shaped crop whose output goes to a temporary file behind the app's
 * FileProvider. onActivityResult then swaps in the new photo URI or removes an unused output file.
 * The host reads the gathered data through getUserinfo and getCheckMap.
 */
package com.midarel.bp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.picker.NumberPicker;
import cn.qqtheme.framework.picker.OptionPicker;
import cn.qqtheme.framework.util.ConvertUtils;

import com.midarel.bp.R;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.photo.ActionSheetDialog;
import com.midarel.bp.ui.EmailSetActivity;
import com.midarel.bp.ui.InputActivity;
import com.midarel.bp.ui.MainFragmentActivity;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.DateUtil;
import com.midarel.bp.utils.MessageBox;
import com.midarel.bp.view.MyDialogInput;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ProfileFragment extends BaseFragment implements View.OnClickListener
{
    private String TAG = ProfileFragment.class.getSimpleName() ;
    private Context mContext;
    @ViewInject(R.id.layout_name)
    private RelativeLayout layout_name;
    @ViewInject(R.id.layout_height)
    private RelativeLayout layout_height;
    @ViewInject(R.id.layout_sex)
    private RelativeLayout layout_sex;
    @ViewInject(R.id.layout_weight)
    private RelativeLayout layout_weight;
    @ViewInject(R.id.layout_email)
    private RelativeLayout layout_email;
    @ViewInject(R.id.tv_skip)
    private TextView tv_skip;
    @ViewInject(R.id.tv_height)
    private TextView tv_height;
    @ViewInject(R.id.tv_sex)
    private TextView tv_sex;
    @ViewInject(R.id.tv_weight)
    private TextView tv_weight;
    @ViewInject(R.id.tv_name)
    private TextView tv_name;
    /**
     * Labels for the sex options, loaded from resources; a picked option's index is both the index
     * into this array and the value stored in UserInfo.Sex.
     */
    private String[] array_sex;

    /**
     * Seed the date picker and remember the last pick, so reopening the picker shows the previous
     * choice instead of the 1950-01-01 default.
     */
    private int birth_year = 1950;
    private int birth_month = 1 ;
    private int birth_day = 1;

    /**
     * Starting values for the number pickers; each pick overwrites them, so the picker reopens on
     * the last value.
     */
    private int profile_height = 175 ;
    private int profile_weight = 60 ;

    /**
     * Replaced by a fresh object on every onCreateView, which discards values gathered before the
     * view was recreated.
     */
    private UserInfo mUserinfo;
    /**
     * Maps each profile key to whether the user has set it during this view's life; every key
     * starts false in onCreateView and only the pickers and results below set one to true.
     */
    private Map<String, Boolean> check_map = new HashMap<>();

    /**
     * Image held while READ_EXTERNAL_STORAGE is requested, so onRequestPermissionsResult can start
     * the crop with it.
     */
    private Uri mCropImageUri;
    /**
     * FileProvider URI of the temp file that the current crop writes to; a cancelled crop uses it
     * to delete that file.
     */
    private Uri mCroppedOutputUri;
    /**
     * URI of the last crop accepted in this fragment, deleted when a later crop replaces it so
     * that only one cropped file remains.
     */
    private String mUserPhotoNew;
    /**
     * Value of UserInfo.Photo just before the latest accepted crop replaced it.
     */
    private String mUserPhotoOld;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for the pickers and dialogs, which cast it to Activity, so the fragment must be
        // attached to an Activity.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Binds the @ViewInject fields and the @OnClick handler to views in the inflated layout;
        // the fields are null until this runs.
        ViewUtils.inject(this ,view);

        array_sex = getContext().getResources().getStringArray(R.array.user_info_sex_opt);

        // Every key is reset to false here, so flags never carry over from an earlier view of this
        // fragment.
        check_map.put("User_Name", false);
        check_map.put("User_Sex", false);
        check_map.put("User_Photo", false);
        check_map.put("User_Height", false);
        check_map.put("User_Weight", false);
        check_map.put("User_Birthday", false);
        check_map.put("User_Phone", false);

        mUserinfo = new UserInfo();

        return view;
    }





    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the live object, which later picks keep changing.
     */
    public UserInfo getUserinfo() {
        return mUserinfo;
    }

    /**
     * Returns the map field itself, so the caller sees later changes to the flags.
     */
    public Map<String, Boolean> getCheckMap() {
        return check_map;
    }

    /**
     * Edits the name in place in a dialog, pre-filled with the shown name; it sets the same field
     * and flag as the InputActivity result for request code 0x100.
     */
    public void onNameInputDialog(){

        final MyDialogInput dlg = new MyDialogInput(mContext , getResources().getString(R.string.user_info_name) , tv_name.getText().toString());
        dlg.show();

        dlg.EditText_Input.setHint(R.string.user_info_need_input_user_name);
        dlg.EditText_Input.setTextSize(16);

        dlg.buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dlg.EditText_Input.getText().toString() ;
                // An empty entry still closes the dialog but leaves the shown name, UserInfo.Name
                // and the flag unchanged.
                if(!TextUtils.isEmpty(name)){
                    tv_name.setText(name);
                    mUserinfo.Name = name;
                    check_map.put("User_Name", true);

                }
                dlg.dismiss();
            }
        });

        return;
    }

    /**
     * Lets the user pick a birth date between 1900-01-01 and 2050-12-31; only UserInfo.Birthday
     * and the flag change, because no text view is updated here.
     */
    public void onYearMonthDayPicker(final View view) {

        final DatePicker picker = new DatePicker((Activity) mContext);
        picker.setCanceledOnTouchOutside(true);
        picker.setTopPadding(ConvertUtils.toPx(mContext, 10));
        picker.setRangeStart(1900, 1, 1);
        picker.setRangeEnd(2050, 12, 31);
        picker.setOffset(3);
        picker.setTextSize(16);
        picker.setSubmitTextSize(16) ;
        picker.setCancelTextSize(16) ;

        picker.setSelectedItem(birth_year, birth_month, birth_day);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // The picker reports its values as strings; for example "1985", "07", "03" parse
                // to 1985, 7 and 3 before DateUtil.getBirthday combines them.
                birth_year = Integer.parseInt(year) ;
                birth_month = Integer.parseInt(month) ;
                birth_day = Integer.parseInt(day) ;

                mUserinfo.Birthday = DateUtil.getBirthday(birth_year , birth_month , birth_day);
                check_map.put("User_Birthday", true);
            }
        });
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
            }

            @Override
            public void onMonthWheeled(int index, String month) {
            }

            @Override
            public void onDayWheeled(int index, String day) {
            }
        });
        picker.show();
    }

    /**
     * Whole-number height picker from 100 to 250 in steps of 1.
     */
    public void onSelectHeightPicker(final View v) {

        final NumberPicker picker = new NumberPicker((Activity) mContext);
        picker.setWidth(picker.getScreenWidthPixels());
        picker.setCycleDisable(false);
        picker.setDividerVisible(true);
        picker.setOffset(3);
        picker.setRange(100, 250, 1);
        picker.setSelectedItem(profile_height);
        picker.setLabel(getString(R.string.user_info_height_unit));
        picker.setTextSize(16);
        picker.setSubmitTextSize(16) ;
        picker.setCancelTextSize(16) ;

        picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
            @Override
            public void onNumberPicked(int index, Number item) {
                profile_height =  item.intValue();
                // The unit label is appended to the number, so a pick of 180 shows as 180 followed
                // by the height unit string.
                tv_height.setText(profile_height + getString(R.string.user_info_height_unit));

                mUserinfo.Height = profile_height;
                check_map.put("User_Height", true);
            }
        });
        picker.show();
    }

    /**
     * Same flow as height, with a range of 10 to 299 and the weight unit.
     */
    public void onSelectWeightPicker(final View v) {

        final NumberPicker picker = new NumberPicker((Activity) mContext);
        picker.setWidth(picker.getScreenWidthPixels());
        picker.setCycleDisable(false);
        picker.setDividerVisible(true);
        picker.setOffset(3);
        picker.setRange(10, 299, 1);
        picker.setSelectedItem(profile_weight);
        picker.setLabel(getString(R.string.user_info_weight_unit));
        picker.setTextSize(16);
        picker.setSubmitTextSize(16) ;
        picker.setCancelTextSize(16) ;
        picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
            @Override
            public void onNumberPicked(int index, Number item) {
                profile_weight = item.intValue();
                tv_weight.setText(profile_weight + getString(R.string.user_info_weight_unit));
                mUserinfo.Weight = profile_weight;
                check_map.put("User_Weight", true);
            }
        });
        picker.show();
    }

    /**
     * Single-column picker over array_sex; the picked index is stored as UserInfo.Sex.
     */
    public void onSelectSexPicker(final View v) {

        OptionPicker picker = new OptionPicker((Activity) mContext, array_sex);
        picker.setCanceledOnTouchOutside(true);
        picker.setDividerRatio(0.0f);
        picker.setDividerVisible(true);
        // Opens on index 1 every time, whatever was picked before.
        picker.setSelectedIndex(1);
        picker.setCycleDisable(true);
        picker.setTextSize(16);
        picker.setSubmitTextSize(16) ;
        picker.setCancelTextSize(16) ;
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int index, String item) {
                tv_sex.setText(array_sex[index]);
                mUserinfo.Sex = index;
                check_map.put("User_Sex", true);
            }
        });
        picker.show();
    }

    /**
     * Shows a dialog to choose the source of the user photo.
     */
    protected void options(){

        ActionSheetDialog dialog = new ActionSheetDialog(getContext())
                .builder();
        dialog.setTitle(getContext().getResources().getString(R.string.user_info_photo_choose));
        dialog.setCancelable(false);
        dialog.addSheetItem(getContext().getResources().getString(R.string.user_info_take_photo), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener(){
            @Override
            public void onClick(int which) {
            }
        }).addSheetItem(getContext().getResources().getString(R.string.user_info_choose_from_photo_album), ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                    }
                }).show();
    }

    /**
     * Takes a file: URI, or the content: URI that the app's FileProvider gives a crop, whose file
     * the provider deletes. Empty or malformed input returns without deleting and without raising.
     */
    void DeleteFile(String uri){
        if(TextUtils.isEmpty(uri))
            return ;

        try {
            if (uri.startsWith("content:")) {
                getActivity().getContentResolver().delete(Uri.parse(uri), null, null);
                return;
            }
            URI uriDel = URI.create(uri);
            File file = new File(uriDel);
            if(file.exists())
                file.delete();
        }catch(Exception e){

        }

    }

    /**
     * Handles four request codes in turn: the image chooser, the crop, the name InputActivity
     * (0x100) and the phone input (0x101); at most one block runs for a given code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        // A picked image goes straight to cropping, unless its URI needs read permission; then the
        // URI is parked and request 201 resumes the flow in onRequestPermissionsResult.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(getActivity() , result);
            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(getActivity() , imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            } else {
                startCropImageActivity(imageUri);

            }
        }

        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult pickResult = CropImage.getActivityResult(result);
            if (resultCode == Activity.RESULT_OK) {
                BPLog.d(TAG, "================== Cropping successful, uri= " + pickResult.getUri());
                // Picking again in the same session replaces the earlier crop, so its file is
                // deleted first.
                if(!TextUtils.isEmpty(mUserPhotoNew)) {
                    BPLog.d(TAG, "==============================re-select image，delete mUserPhotoNew=" + mUserPhotoNew);
                    DeleteFile(mUserPhotoNew);
                }
                // Saved before Photo is overwritten; for example, if Photo held A and a crop
                // yields B, then mUserPhotoOld becomes A while Photo and mUserPhotoNew become B.
                mUserPhotoOld = mUserinfo.Photo;
                BPLog.d(TAG, "================== photo changed, mUserPhotoOld=" +  mUserPhotoOld);
                mUserinfo.Photo = pickResult.getUri().toString();
                mUserPhotoNew = pickResult.getUri().toString();
                BPLog.d(TAG, "================== photo changed, mUserPhotoNew=" +  mUserinfo.Photo);
                mUserinfo.Photo = pickResult.getUri().toString();
                check_map.put("User_Photo", true);
            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                MessageBox.show(getActivity(), getResources().getString(R.string.cropping_image_failed) + pickResult.getError());
            } else if(resultCode == Activity.RESULT_CANCELED){
                // the cancelled crop leaves an empty output file behind
                BPLog.d(TAG, "================== Cropping canceled, delete 0KB size result.getUri(): " + mCroppedOutputUri.toString());
                DeleteFile(mCroppedOutputUri.toString());
            }
        }

        // Result of the name InputActivity started in onClick; the returned "input" extra replaces
        // the shown name without the empty check that the dialog path uses.
        if (requestCode == 0x100) {
            if (resultCode == Activity.RESULT_OK) {
                String input = result.getStringExtra("input");
                tv_name.setText(input);
                mUserinfo.Name = input;
                check_map.put("User_Name", true);
            }
        }

        // Stores the returned "input" extra as the phone number and marks it set; no view shows
        // it.
        if (requestCode == 0x101) {
            if (resultCode == Activity.RESULT_OK) {
                String input = result.getStringExtra("input");
                mUserinfo.Phone = input;
                check_map.put("User_Phone", true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 201 matches the storage permission request made in onActivityResult; the crop starts
        // only if a URI was parked and the first result is a grant, otherwise a message is shown.
        if (requestCode == 201) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);

            } else {
                MessageBox.show(getActivity(), R.string.cancel_due_to_permission_disable);
            }
        }
        // Request code 2011 reopens the image chooser, whatever the grant result.
        if(requestCode == 2011){
            CropImage.startPickImageActivity(getActivity());
        }

    }



    // Start crop image activity for the given image.
    private void startCropImageActivity(Uri imageUri) {
        try {
            // Each crop gets a new uniquely named "cropped*.png" file under getDiskCacheDir,
            // exposed as a content URI through the "com.midarel.bp.provider" authority, which lets
            // DeleteFile remove it through the content resolver.
            mCroppedOutputUri = FileProvider.getUriForFile(getActivity(), "com.midarel.bp.provider",
                    File.createTempFile("cropped", ".png", getDiskCacheDir(getActivity())));
        } catch (IOException ex) {
            // Failure to create the output file is rethrown unchecked, so no crop starts without
            // an output URI.
            throw new RuntimeException("Failed to create temp file for output image", ex);
        }
        BPLog.d(TAG, "=========================create a new mCroppedOutputUri =" + mCroppedOutputUri);
        // Fixes a 1:1 aspect ratio with an oval guide; the result comes back to onActivityResult
        // as CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setAspectRatio(1,1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setOutputUri(mCroppedOutputUri)
                .start(getActivity());
    }

    /**
     * Chooses internal cache only when external storage is both unmounted and removable; in every
     * other case, including unmounted but built-in storage, it returns the app's external Pictures
     * directory.
     */
    public File getDiskCacheDir(Context context) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            return context.getCacheDir();
        }

        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }



    @Override
    @OnClick({R.id.layout_email, R.id.layout_sex, R.id.layout_height, R.id.layout_name, R.id.layout_weight, R.id.tv_skip})
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.layout_email:
                startActivity(new Intent(getContext(), EmailSetActivity.class));
                break;

            case R.id.layout_sex:
                onSelectSexPicker(layout_sex);
                break;

            case R.id.layout_height:
                onSelectHeightPicker(layout_height);
                break;

            case R.id.layout_name:
                // Opens InputActivity with a title and the current name; its result comes back as
                // request code 0x100.
                intent = new Intent(getContext(), InputActivity.class);
                intent.putExtra("title", getResources().getString(R.string.user_info_name));
                intent.putExtra("input", tv_name.getText().toString());
                startActivityForResult(intent, 0x100);
                break;

            case R.id.layout_weight:
                onSelectWeightPicker(layout_weight);
                break;

            // The first-run flag is set before leaving, and the host activity is finished so Back
            // does not return here. A main screen already open (the guide from settings) is closed.
            case R.id.tv_skip:
                Common.setIsNotFirstRunApp(getActivity());
                // CLEAR_TOP closes any activities above an existing MainFragmentActivity in the
                // task instead of stacking a second copy.
                startActivity(new Intent(getActivity(), MainFragmentActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                getActivity().finish();
                break;

            default:
                break;

        }
    }


}
