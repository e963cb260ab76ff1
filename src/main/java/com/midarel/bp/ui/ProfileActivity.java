/*
 * Shows a profile form for creating or editing a user, and saves it to a local user store and to
 * the Firebase Realtime Database under the signed-in account. onCreate reads the "firstrun" and
 * "edit" extras, loads or creates the UserInfo, and seeds check_map with whether each field
 * already has a value. Pickers, dialogs and child activities fill mUserinfo and check_map, and
 * each change reveals the save button. On save, the edit path looks up the matching record under
 * "Family/<uid>", and then under "Users/<uid>" if none matches, before PUSH stores it locally and
 * closes. The add path first reads the owner's "Users/<uid>" record, then writes a new child under
 * "Family/<uid>". Cropped photos are tracked in mUserPhotoNew and mUserPhotoOld so that unsaved or
 * replaced image files can be deleted.
 */
package com.midarel.bp.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.qqtheme.framework.picker.DatePicker;
import cn.qqtheme.framework.picker.NumberPicker;
import cn.qqtheme.framework.picker.OptionPicker;
import cn.qqtheme.framework.util.ConvertUtils;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.photo.ActionSheetDialog;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.DateUtil;
import com.midarel.bp.utils.MessageBox;
import com.midarel.bp.view.MyDialogInput;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Copied from the owner's "Users/<uid>" record in the add path and written into the new family
     * member's record.
     */
    String ContactNo, City;
    @ViewInject(R.id.img_back)
    private ImageButton img_back;
    @ViewInject(R.id.btn_save)
    private TextView btn_save;
    @ViewInject(R.id.layout_name)
    private RelativeLayout layout_name;
    @ViewInject(R.id.layout_height)
    private RelativeLayout layout_height;
    @ViewInject(R.id.layout_weight)
    private RelativeLayout layout_weight;
    @ViewInject(R.id.layout_sex)
    private RelativeLayout layout_sex;
    @ViewInject(R.id.layout_email)
    private RelativeLayout layout_email;
    @ViewInject(R.id.tv_name)
    private TextView tv_name;
    @ViewInject(R.id.tv_height)
    private TextView tv_height;
    @ViewInject(R.id.tv_weight)
    private TextView tv_weight;
    @ViewInject(R.id.tv_sex)
    private TextView tv_sex;
    @ViewInject(R.id.tv_email)
    private TextView tv_email;
    @ViewInject(R.id.tv_skip)
    private TextView tv_skip;
    /**
     * Labels from R.array.user_info_sex_opt, indexed by UserInfo.Sex for display and for the sex
     * picker.
     */
    private String[] array_sex;
    private String TAG = ProfileActivity.class.getSimpleName();
    // yyyy-MM-dd
    private int birth_year = 1950;
    /**
     * The birth date the date picker opens on; it is updated to the last picked date, so reopening
     * starts from the previous choice.
     */
    private int birth_month = 1;
    private int birth_day = 1;
    /**
     * Start values for the height and weight pickers, updated to the last pick; in edit mode they
     * are not loaded from the user.
     */
    private int profile_height = 175;
    private int profile_weight = 60;
    /**
     * The user being edited or created; every picker and child-activity result writes into it, and
     * save reads it back.
     */
    private UserInfo mUserinfo;
    /**
     * FileProvider content URI created as the crop destination; deleted again when the crop is
     * cancelled.
     */
    private Uri mCroppedOutputUri;
    /**
     * Image held while READ_EXTERNAL_STORAGE is requested, so onRequestPermissionsResult can start
     * the crop with it.
     */
    private Uri mCropImageUri;
    private boolean edit = false;
    private String mUserPhotoOld;   // user change his photo, delete the old file of the photo
    private String mUserPhotoNew;   // a new photo selected from camera or album, 1.save it to DB  2. click back, delete it

    //FireBase
    private DatabaseReference mDatabase;
    private FirebaseAuth mAuth;
    /**
     * True when started with the "firstrun" extra; it decides whether finishing moves on to
     * MainFragmentActivity or just returns a result.
     */
    private boolean firstrun = false;
    /**
     * Field-name keys mapped to whether the field has a value; all seven keys are put in onCreate,
     * so get() never returns null and the unboxing in the save checks can't throw.
     */
    private Map<String, Boolean> check_map = new HashMap<String, Boolean>();
    /**
     * Set when a Firebase record matching mUserinfo.Index is found during an edit save; the family
     * listener checks it to decide whether to fall back to the owner's "Users" record.
     */
    boolean ISFIND=false;
    /**
     * UID of the signed-in Firebase user, the key under both "Users" and "Family".
     */
    String FirebaseCurrentUserID=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be inflated before ViewUtils.inject, which binds the @ViewInject fields to
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ViewUtils.inject(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        // Assumes a signed-in user: getCurrentUser() is dereferenced without a null check.
        FirebaseCurrentUserID = mAuth.getCurrentUser().getUid();
        this.array_sex = getResources().getStringArray(R.array.user_info_sex_opt);
        // The save button stays hidden until a picker, dialog or child activity changes a value.
        this.btn_save.setVisibility(View.GONE);

        Intent intent = getIntent();
        firstrun = intent.getBooleanExtra("firstrun", false);
        // On first run there is no back arrow; the skip link replaces it and leads straight to the
        // main screen.
        if (firstrun) {
            this.img_back.setVisibility(View.GONE);
            this.tv_skip.setVisibility(View.VISIBLE);
        } else {
            this.img_back.setVisibility(View.VISIBLE);
            this.tv_skip.setVisibility(View.GONE);
        }

        // check the param in case the activity will be edition mode.
        this.edit = getIntent().getBooleanExtra("edit", false);
        // A new user starts with every field unset, so save requires name, sex and weight to be
        // chosen first.
        if (edit == false) {// Create a new one
            mUserinfo = new UserInfo();
            check_map.put("User_Name", false);
            check_map.put("User_Sex", false);
            check_map.put("User_Photo", false);
            check_map.put("User_Height", false);
            check_map.put("User_Weight", false);
            check_map.put("User_Birthday", false);
            check_map.put("User_Phone", false);

        } else {  // Edit the current selected user

            // Editing reuses the user that AppContext holds as current for editing, with all
            // fields treated as set.
            mUserinfo = AppContext.getInstance().getCurrentEditUser();
            check_map.put("User_Name", true);
            check_map.put("User_Sex", true);
            check_map.put("User_Photo", true);
            check_map.put("User_Height", true);
            check_map.put("User_Weight", true);
            check_map.put("User_Birthday", true);
            check_map.put("User_Phone", true);

            // set the fields' value to specific user
            tv_name.setText(mUserinfo.Name);
            // Out-of-range Sex values are left blank, not indexed, to avoid an
            // ArrayIndexOutOfBoundsException.
            if (mUserinfo.Sex < array_sex.length)
                tv_sex.setText(this.array_sex[mUserinfo.Sex]);

            tv_height.setText(mUserinfo.Height + getString(R.string.user_info_height_unit));
            tv_weight.setText(mUserinfo.Weight + getString(R.string.user_info_weight_unit));
            String strEmail = mUserinfo.Email;

            // keep the email as multiple string, we need convert it here
            if(TextUtils.isEmpty(strEmail)){
                // The email field shows how many addresses are stored, not the addresses
                // themselves; an empty value shows "0".
                tv_email.setText("0");
            }else {
                // Emails are kept as one ";"-separated string, so "a@x;b@y" splits into 2 parts
                // and shows "2".
                tv_email.setText(strEmail.split(";").length + "");
            }

        }

    }


    /**
     * Dialog alternative to the InputActivity route used by the layout_name click; the name is
     * prefilled from the label.
     */
    public void onNameInputDialog() {
        final MyDialogInput dlg = new MyDialogInput(ProfileActivity.this,
                getResources().getString(R.string.user_info_name),
                tv_name.getText().toString());
        dlg.show();
        dlg.EditText_Input.setHint(R.string.user_info_need_input_user_name);
        dlg.EditText_Input.setTextSize(16);
        dlg.buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dlg.EditText_Input.getText().toString().trim();

                // A blank or whitespace-only entry leaves the name and its check flag unchanged,
                // but the dialog still closes.
                if (!TextUtils.isEmpty(name)) {
                    tv_name.setText(name);
                    mUserinfo.Name = name;
                    check_map.put("User_Name", true);
                    btn_save.setVisibility(View.VISIBLE);
                }
                dlg.dismiss();
            }
        });
    }

    /**
     * Birthday picker limited to dates from 1900-01-01 to 2050-12-31, opening on the last chosen
     * birth_year/month/day.
     */
    public void onYearMonthDayPicker(View view) {
        DatePicker picker = new DatePicker(this);
        picker.setCanceledOnTouchOutside(true);
        picker.setTopPadding(ConvertUtils.toPx(this, 10));
        picker.setRangeStart(1900, 1, 1);
        picker.setRangeEnd(2050, 12, 31);
        picker.setOffset(3);
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);
        picker.setLabel("-", "-", "");
        // Initially 1950-01-01, the same date save falls back to when no birthday was picked.
        picker.setSelectedItem(birth_year, birth_month, birth_day);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {
                // The picker passes its parts as strings, which are parsed back to ints for the
                // next opening and for DateUtil.getBirthday.
                birth_year = Integer.parseInt(year);
                birth_month = Integer.parseInt(month);
                birth_day = Integer.parseInt(day);

                mUserinfo.Birthday = DateUtil.getBirthday(birth_year,
                        birth_month, birth_day);

                check_map.put("User_Birthday", true);
                btn_save.setVisibility(View.VISIBLE);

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
     * Height picker over 100..250 in steps of 1; a pick updates the label, mUserinfo.Height and
     * the check flag.
     */
    public void onSelectHeightPicker(View view) {
        NumberPicker picker = new NumberPicker(this);
        picker.setWidth(picker.getScreenWidthPixels());
        picker.setCycleDisable(false);
        picker.setDividerVisible(true);
        picker.setOffset(3);
        picker.setRange(100, 250, 1);
        picker.setSelectedItem(profile_height); // default value = 175
        picker.setLabel(getString(R.string.user_info_height_unit));
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);
        picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
            @Override
            public void onNumberPicked(int index, Number item) {
                profile_height = item.intValue();

                tv_height.setText(profile_height + getString(R.string.user_info_height_unit));

                mUserinfo.Height = profile_height;
                check_map.put("User_Height", true);
                btn_save.setVisibility(View.VISIBLE);
            }
        });
        picker.show();
    }

    /**
     * Weight picker over 10..299 in steps of 1, built the same way as the height picker.
     */
    public void onSelectWeightPicker(View view) {
        NumberPicker picker = new NumberPicker(this);
        picker.setWidth(picker.getScreenWidthPixels());
        picker.setCycleDisable(false);
        picker.setDividerVisible(true);
        picker.setOffset(3);
        picker.setRange(10, 299, 1);
        picker.setSelectedItem(profile_weight); // default value = 60
        picker.setLabel(getString(R.string.user_info_weight_unit));
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);
        picker.setOnNumberPickListener(new NumberPicker.OnNumberPickListener() {
            @Override
            public void onNumberPicked(int index, Number item) {
                profile_weight = item.intValue();
                tv_weight.setText(profile_weight + getString(R.string.user_info_weight_unit));
                mUserinfo.Weight = profile_weight;
                check_map.put("User_Weight", true);
                btn_save.setVisibility(View.VISIBLE);

            }
        });
        picker.show();
    }


    /**
     * Sex picker over array_sex; the picked index is stored directly as UserInfo.Sex.
     */
    public void onSelectSexPicker(View view) {
        OptionPicker picker = new OptionPicker(this, this.array_sex);
        picker.setCanceledOnTouchOutside(true);
        picker.setDividerRatio(0.0F);
        picker.setDividerVisible(true);
        // fall back to the second option when the stored value is out of range
        if (mUserinfo.Sex < this.array_sex.length)
            picker.setSelectedIndex(mUserinfo.Sex);
        else
            picker.setSelectedIndex(1);

        picker.setCycleDisable(true);
        picker.setTextSize(16);
        picker.setSubmitTextSize(16);
        picker.setCancelTextSize(16);
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(int index, String item) {
                // Indexes array_sex with the picked position, so the label matches the stored Sex
                // value.
                tv_sex.setText(ProfileActivity.this.array_sex[index]);
                mUserinfo.Sex = index;
                check_map.put("User_Sex", true);
                btn_save.setVisibility(View.VISIBLE);

            }
        });
        picker.show();
    }



    @Override
    public void onBackPressed() {
        CheckAndCloseActivity();
    }

    /**
     * Leaves without saving; returns RESULT_OK whether or not anything changed.
     */
    void CheckAndCloseActivity() {
        setResult(RESULT_OK, new Intent());
        // A non-empty mUserPhotoNew is a cropped photo never saved, so its file is removed before
        // closing.
        if (TextUtils.isEmpty(this.mUserPhotoNew) == false) {
            BPLog.d(TAG, "==============================not saved，delete mUserPhotoNew="
                    + this.mUserPhotoNew);
            DeleteFile(this.mUserPhotoNew);
        }
        finish();
    }

    ValueEventListener postListener;


    //PUSH to firebase real time database
    public void PUSH() {
        // Ends the edit save path; it runs only from a Firebase callback, after the matching
        // record's fields have been written.
        AppContext.getInstance().getUserManage().UpdateUser(this.mUserinfo);
        // Clearing marks the new photo as saved, so CheckAndCloseActivity no longer treats it as
        // an unsaved file to delete.
        this.mUserPhotoNew = "";
        // On first run the app is marked as run and moves on to the main screen; otherwise the
        // caller gets RESULT_OK.
        if (this.firstrun) {
            Common.setIsNotFirstRunApp(getApplicationContext());
            Intent intent = new Intent(this, MainFragmentActivity.class);
            startActivity(intent);
            ProfileActivity.this.finish();
        } else {
            setResult(RESULT_OK, new Intent());
            ProfileActivity.this.finish();
        }

    }

    @Override
    @OnClick({R.id.btn_save, R.id.img_back, R.id.layout_height,
            R.id.layout_weight, R.id.layout_sex,
            R.id.layout_name, R.id.layout_email,R.id.tv_skip})

    public void onClick(View v) {

        switch (v.getId()) {

        // Skipping marks the first run done without saving any profile data.
        case R.id.tv_skip:
            Common.setIsNotFirstRunApp(getApplicationContext());
            Intent jumpIntent = new Intent(ProfileActivity.this, MainFragmentActivity.class);
            startActivity(jumpIntent);
            ProfileActivity.this.finish();
            break;
            case R.id.img_back:
                CheckAndCloseActivity();
                break;

            // Required fields are checked in order name, sex, weight, and only the first missing
            // one is reported.
            case R.id.btn_save:
                // check if mandatory fields have set value
                // Name ,Sex, weight are must be.
                if (check_map.get("User_Name") == false) {
                    MessageBox.show(ProfileActivity.this,
                            R.string.user_info_need_input_user_name);
                } else if (check_map.get("User_Sex") == false) {
                    MessageBox.show(ProfileActivity.this,
                            R.string.user_info_need_choose_user_sex);
                } else if (check_map.get("User_Weight") == false) {
                    MessageBox.show(ProfileActivity.this,
                            R.string.user_info_need_choose_user_weight);
                } else {

                    // birth day is not must be, but we will set the default value.
                    if (check_map.get("User_Birthday") == false) {
                        // Birthday is optional; an unpicked one is stored as "1950-01-01".
                        mUserinfo.Birthday = "1950-01-01";
                    }

                    // The old photo file is deleted as soon as save is tapped, before the Firebase
                    // write completes.
                    if (edit == true) {

                        //Modify User.
                        DeleteFile(mUserPhotoOld);

                        // fallback: the edited user is the account owner stored under "Users"
                        final ValueEventListener postListenerMAIN = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Runs once on the owner's "Users/<uid>" record, reached only when
                                // no family member matched.
                                DatabaseReference ref = dataSnapshot.getRef();
                                // The record's User_ID ends in "_<Index>"; for example "…_7" gives
                                // 7, which must equal mUserinfo.Index before anything is written.
                                // A User_ID without "_" would throw here.
                                if (Integer.parseInt(dataSnapshot.child("User_ID").getValue().toString().split("_")[1]) == mUserinfo.Index) {
                                    ISFIND = true;
                                    ref.child("UserName").setValue(mUserinfo.Name);
                                    ref.child("Email_ID").setValue(mUserinfo.Email);
                                    ref.child("Gender").setValue(tv_sex.getText().toString().trim());
                                    ref.child("Weight").setValue(String.valueOf(mUserinfo.Weight));
                                    // Height and Birthday are kept too, so a log-in reads them back.
                                    ref.child("Height").setValue(String.valueOf(mUserinfo.Height));
                                    ref.child("Birthday").setValue(mUserinfo.Birthday);
                                    // PUSH is reached only on a match; if nothing matches, the
                                    // activity stays open.
                                    PUSH();
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
                            }
                        };

                        // look for the edited user among the family members first
                        ValueEventListener familyListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The snapshot is "Family/<uid>" itself, so each member is
                                // addressed as a child of this ref.
                                DatabaseReference ref = dataSnapshot.getRef();
                                for (DataSnapshot child : dataSnapshot.getChildren()) {
                                    // Members whose User_ID suffix differs from mUserinfo.Index
                                    // are skipped; the first match is updated and the loop stops.
                                    if (Integer.parseInt(child.child("User_ID").getValue().toString().split("_")[1]) != mUserinfo.Index) {
                                        continue;
                                    }
                                    ISFIND = true;
                                    String memberId = child.child("User_ID").getValue().toString();
                                    // Uses the User_ID value as the child key, relying on the add
                                    // path storing each member under a key equal to its User_ID.
                                    ref.child(memberId).child("UserName").setValue(mUserinfo.Name);
                                    ref.child(memberId).child("Email_ID").setValue(mUserinfo.Email);
                                    ref.child(memberId).child("Gender").setValue(tv_sex.getText().toString().trim());
                                    ref.child(memberId).child("Weight").setValue(String.valueOf(mUserinfo.Weight));
                                    ref.child(memberId).child("Height").setValue(String.valueOf(mUserinfo.Height));
                                    ref.child(memberId).child("Birthday").setValue(mUserinfo.Birthday);
                                    PUSH();
                                    break;
                                }
                                // No family member matched, so the same update is tried once
                                // against the owner's "Users/<uid>" record.
                                if (!ISFIND) {
                                    mDatabase.child("Users").child(FirebaseCurrentUserID).addListenerForSingleValueEvent(postListenerMAIN);
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
                            }
                        };
                        // Start of the edit lookup chain: family members are read once first, and
                        // the owner record only as a fallback.
                        mDatabase.child("Family").child(FirebaseCurrentUserID).addListenerForSingleValueEvent(familyListener);


                    } else {  // Add a new User

                        {
                            // With no current user in AppContext, the new user gets Selected = 1.
                            if (AppContext.getInstance().getCurrentUser() == null) {
                                mUserinfo.Selected = 1;
                            }

                            // Reads the owner's record once to copy ContactNo and City before the
                            // family member is created.
                            mDatabase.child("Users").child(FirebaseCurrentUserID).addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Only continues when the owner's User_ID contains the
                                            // signed-in UID; otherwise nothing is saved and the
                                            // activity stays open.
                                            if (dataSnapshot.child("User_ID").getValue().toString().contains(FirebaseCurrentUserID)) {
                                                ContactNo = dataSnapshot.child("ContactNo").getValue().toString();
                                                City = dataSnapshot.child("City").getValue().toString();
                                                // postListener is read here when the callback fires;
                                                // Firebase delivers callbacks on the main thread
                                                // after onClick returns, by which time the
                                                // assignment below has run.
                                                mDatabase.child("Family").child(FirebaseCurrentUserID).addListenerForSingleValueEvent(postListener);
                                            }
                                        }
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
                                            MessageBox.show(ProfileActivity.this, databaseError.getMessage());
                                        }
                                    });
                            // Creates the new family member: it adds the user locally, then writes
                            // one child under "Family/<uid>" keyed by timestamp and index.
                            postListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    // AddUser must run before the key is built, because the key's
                                    // suffix is read back from query().
                                    AppContext.getInstance().getUserManage().AddUser(mUserinfo);

                                    SimpleDateFormat df=new SimpleDateFormat("ddMMyyyyhhmmss");
                                    // AddUser runs first, and query() lists the highest index first,
                                    // so the suffix is the new row's Index, even after a delete.
                                    // The same Index is written to "Index" below, and the edit path
                                    // depends on that when it parses the suffix back out of
                                    // User_ID.
                                    final String FirebaseFirstTimeID =  df.format(new Date()).concat("_").concat(String.valueOf(AppContext.getInstance().getUserManage().query().get(0).Index));

                                    // Each field is written with its own setValue, so the member's
                                    // fields are stored as separate writes, not one atomic update.
                                    DatabaseReference ref = snapshot.getRef();
                                    ref.child(FirebaseFirstTimeID).child("UserName").setValue(mUserinfo.Name);
                                    ref.child(FirebaseFirstTimeID).child("Email_ID").setValue(mUserinfo.Email);
                                    ref.child(FirebaseFirstTimeID).child("Gender").setValue(tv_sex.getText().toString().trim());
                                    ref.child(FirebaseFirstTimeID).child("ContactNo").setValue(ContactNo);
                                    ref.child(FirebaseFirstTimeID).child("Weight").setValue(String.valueOf(mUserinfo.Weight));
                                    ref.child(FirebaseFirstTimeID).child("Height").setValue(String.valueOf(mUserinfo.Height));
                                    ref.child(FirebaseFirstTimeID).child("Birthday").setValue(mUserinfo.Birthday);
                                    ref.child(FirebaseFirstTimeID).child("City").setValue(City);
                                    // Every family member created here is stored with "GDPR" set
                                    // to "YES".
                                    ref.child(FirebaseFirstTimeID).child("GDPR").setValue("YES");
                                    ref.child(FirebaseFirstTimeID).child("User_ID").setValue(FirebaseFirstTimeID);


                                    List<UserInfo> users = AppContext.getInstance().getUserManage().query();
                                    // Stores the same Index as the User_ID suffix, as a string.
                                    ref.child(FirebaseFirstTimeID).child("Index").setValue(String.valueOf(users.get(0).Index));

                                    // The photo now belongs to a saved user, so it must not be
                                    // deleted on close.
                                    mUserPhotoNew = "";

                                    // Same ending as PUSH, but without UpdateUser, since AddUser
                                    // already stored the user locally.
                                    if (firstrun) {
                                        Common.setIsNotFirstRunApp(getApplicationContext());
                                        Intent intent = new Intent(ProfileActivity.this, MainFragmentActivity.class);
                                        startActivity(intent);
                                        ProfileActivity.this.finish();
                                    }
                                    else {
                                        setResult(RESULT_OK, new Intent());
                                        ProfileActivity.this.finish();
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // Getting Post failed, log a message
                                    Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
                                }
                            };
                        }
                    }

                }
                break;
            case R.id.layout_name:
                // Edits the name in InputActivity; the result comes back in onActivityResult under
                // request 256.
                Intent i = new Intent(this, InputActivity.class);
                i.putExtra("title",
                        getResources().getString(R.string.user_info_name));
                i.putExtra("input", tv_name.getText().toString());

                startActivityForResult(i, 256);
                break;
            case R.id.layout_height:
                onSelectHeightPicker(layout_height);
                break;
            case R.id.layout_weight:
                onSelectWeightPicker(layout_weight);
                break;
            case R.id.layout_sex:
                onSelectSexPicker(layout_sex);
                break;
            case R.id.layout_email:
                // Passes the current ";"-separated email string to EmailSetActivity; the edited
                // list returns under request 258.
                Intent intent = new Intent(this, EmailSetActivity.class);

                intent.putExtra("user_info_email", mUserinfo.Email);
                startActivityForResult(intent, 258);

                break;
            default:
                break;
        }
    }

    // //////// All about select photo ///////////////////////////
    protected void options() {

        // Action sheet with take-photo and album entries whose click handlers do nothing.
        ActionSheetDialog actionDialog = new ActionSheetDialog(this)
                .builder();

        actionDialog.setTitle(getResources().getString(
                R.string.user_info_photo_choose));

        actionDialog.setCancelable(false);
        actionDialog
                .addSheetItem(
                        getResources().getString(
                                R.string.user_info_take_photo),
                        ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                            }
                        })
                .addSheetItem(
                        getResources().getString(
                                R.string.user_info_choose_from_photo_album),
                        ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                            }

                        }).show();
    }

    /**
     * Takes a file: URI string, or the content: URI that the app's FileProvider gives a crop, whose
     * file the provider deletes. Null or empty input is a no-op.
     */
    void DeleteFile(String fileUri) {
        // Null or empty URIs are skipped; any exception while parsing or deleting is swallowed, so
        // a failed delete is silent.
        if (!TextUtils.isEmpty(fileUri)) {
            try {
                // Content URIs go through the ContentResolver, because File can only be built from
                // a file: URI.
                if (fileUri.startsWith("content:")) {
                    getContentResolver().delete(Uri.parse(fileUri), null, null);
                    return;
                }
                // URI.create plus new File(URI) needs an absolute file: URI; anything else throws
                // and is ignored by the catch below.
                URI uri = URI.create(fileUri);
                File f = new File(uri);
                if (f.exists()) {
                    f.delete();
                    BPLog.d(TAG, "==============================delete photoUri=" + fileUri);
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Dispatches on request code: image picking, cropping, name (256), phone (257) and email
     * (258).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The image picker's result. Request 201 is the storage permission asked before cropping.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                // Check whether permission to read external storage is needed.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    mCropImageUri = imageUri;
                    // The chosen image is kept in mCropImageUri until the permission result
                    // arrives.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                } else {
                    // no permissions required or already granted, can start crop image activity
                    this.startCropImageActivity(imageUri);
                }
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            BPLog.d(TAG, "================== Cropping return , resultCode= " + resultCode);
            // The crop result is read for every result code, because the error branch reports
            // result.getError().
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                BPLog.d(TAG, "================== Cropping successful, uri= " + result.getUri());

                // Choosing a new crop replaces an earlier unsaved one, whose file is deleted
                // first.
                if (TextUtils.isEmpty(this.mUserPhotoNew) == false){
                    BPLog.d(TAG, "==============================re-select image，delete mUserPhotoNew="
                            + this.mUserPhotoNew);
                        DeleteFile(this.mUserPhotoNew);
                }

                // The previous photo is kept so an edit save can delete it once the new one is
                // kept.
                mUserPhotoOld = mUserinfo.Photo;
                BPLog.d(TAG, "================== photo changed, mUserPhotoOld=" + mUserPhotoOld);
                mUserinfo.Photo = result.getUri().toString();
                // when select a new photo, set it to mUserPhotoNew
                mUserPhotoNew = result.getUri().toString();
                BPLog.d(TAG, "================== photo changed, mUserPhotoNew=" + mUserinfo.Photo);
                check_map.put("User_Photo", true);
                btn_save.setVisibility(View.VISIBLE);

                BPLog.d(TAG, "================== Cropping successful, Sample: " + result.getSampleSize());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                MessageBox.show(this, this.getResources().getString(R.string.cropping_image_failed) + result.getError());
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled crop leaves the empty temp file made in startCropImageActivity; its
                // content URI is deleted through the provider.
                BPLog.d(TAG, "================== Cropping canceled, delete 0KB size result.getUri(): " + this.mCroppedOutputUri.toString());
                // user canceled the Cropping, delete the generated files to avoid to generate uncessery files
                DeleteFile(this.mCroppedOutputUri.toString());
            }
        } else if (requestCode == 256) {
            // The new name from InputActivity replaces the label and the model and marks the name
            // as set.
            if (resultCode == RESULT_OK) {
                //refresh from modified data
                String input = data.getStringExtra("input");
                tv_name.setText(input);
                mUserinfo.Name = input;
                check_map.put("User_Name", true);
                btn_save.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 257) {
            if (resultCode == RESULT_OK) {
                //refresh from modified data
                String input = data.getStringExtra("input");

                // Only the model's Phone is updated; no label on this screen shows it.
                mUserinfo.Phone = input;

                check_map.put("User_Phone", true);
                btn_save.setVisibility(View.VISIBLE);
            }

        } else if (requestCode == 258) {
            if (resultCode == RESULT_OK) {
                //refresh from modified data
                String input = data.getStringExtra("input");
                // Shows the address count as in onCreate; an empty result shows "0" and clears the
                // stored emails.
                if (TextUtils.isEmpty(input)) {
                    tv_email.setText("0");
                } else {
                    tv_email.setText(input.split(";").length + "");
                }
                // Email is optional, so no check_map flag is set for it.
                mUserinfo.Email = input;
                btn_save.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Request 201 resumes the crop delayed for the storage permission; request 2011 opens the
     * image picker whatever the grant result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            // Cropping starts only with a remembered image and a granted first permission; a
            // denied or empty result shows a message.
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            } else {
                MessageBox.show(this, R.string.cancel_due_to_permission_disable);
            }
        }
        if (requestCode == 2011) {
            CropImage.startPickImageActivity(this);
        }
    }

    /**
     * Creates a fresh temp PNG for each crop and crops to a 1:1 oval into it.
     */
    private void startCropImageActivity(Uri imageUri) {
        /* Creating a destination Uri */
        try {
            // The temp file sits in getDiskCacheDir and is exposed through the
            // "com.midarel.bp.provider" FileProvider authority, so the crop writes to a content
            // URI.
            mCroppedOutputUri  =  FileProvider.getUriForFile(this, "com.midarel.bp.provider", File.createTempFile("cropped",".png",this.getDiskCacheDir(this)));
        } catch (IOException e) {
            // Failing to create the temp file is rethrown unchecked and stops the activity instead
            // of starting a crop with no output.
            throw new RuntimeException("Failed to create temp file for output image",e);
        }

        BPLog.d(TAG, "=========================create a new mCroppedOutputUri =" + this.mCroppedOutputUri);

        CropImage.activity(imageUri)
                .setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setOutputUri(this.mCroppedOutputUri).start(this);
    }

    /**
     * Picks the directory for temporary cropped images.
     *
     * @param context
     * @return File
     */
    public File getDiskCacheDir(Context context) {
        // Falls back to the internal cache only when external storage is both not mounted and
        // removable; otherwise it uses the app's external Pictures directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) {
            return context.getCacheDir();
        }
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }


}
