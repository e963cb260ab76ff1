/*
 * Signs a user in with email and password through Firebase Authentication, then loads that
 * account's data into the app's local managers before opening the main screen. After a successful
 * sign-in the stored users and records are cleared, and three single-value database reads run in a
 * fixed chain: the user's own profile, then the Family entries, then the BP history. Each listener
 * starts the next one. Profiles from the first two reads collect in UserData, are sorted by Index
 * and passed to the user manager, while history readings go to the record manager under the index
 * taken from each reading's User_ID. The screen also opens sign-up, sends password-reset emails
 * and links to the privacy and terms pages.
 */
package com.midarel.bp.Login_JoinUs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.ymex.popup.controller.AlertController;
import cn.ymex.popup.dialog.PopupDialog;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.ui.LoadingDialog;
import com.midarel.bp.ui.MainFragmentActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lidroid.xutils.ViewUtils;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoginActivity extends Activity implements View.OnClickListener {
    EditText edtEmail, edtPassword;
    Button btnLogin;
    RelativeLayout btnForgotPassword;
    RelativeLayout btnJoinUs;
    TextView btnPrivacyPolicy;
    TextView btnTermsofUse;
    String Email, Password;
    /**
     * Shared by login and password reset: a local part of letters, digits, dot, underscore or
     * hyphen, then "@", one or more labels each ending in a dot, and a letters-only suffix. An
     * empty string never matches.
     */
    String emailPatternjoinUs = "[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+";
    CheckBox cbPrivacyPolicy;
    /**
     * All three listeners are built in onCreate and run in a chain: postListener starts the Family
     * read, and the Family listener starts the history read.
     */
    ValueEventListener postListener;
    ValueEventListener postListenerFamilyMember;
    ValueEventListener postListenerHistory;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    LoadingDialog loadingDialog;
    /**
     * Uid of the signed-in account, set before the first read. The later listeners use it to build
     * the Family and BP_History paths and to decide which profile is marked selected.
     */
    String FirebaseCurrentUserID = null;
    /**
     * Each listener replaces these with a new instance for every profile or record before filling
     * it, so entries already added to UserData or the managers are never overwritten.
     */
    private UserInfo mUserinfo;
    private RecordInfo mRecordInfo;
    /**
     * Holds the signed-in user and the family members from both listeners. It is sorted by Index
     * before being stored, and it is cleared at each sign-in, so a retry does not add users twice.
     */
    List<UserInfo> UserData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ViewUtils.inject(this);
        // Binds the fields and buttons the click handlers use. It must follow setContentView,
        // because before that the lookups return null.
        findViews();
        mUserinfo = new UserInfo();
        loadingDialog = new LoadingDialog(this);
        // Root reference; every read below builds its path from here.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Click action
        btnPrivacyPolicy = findViewById(R.id.btn_privacyPolicy);
        btnTermsofUse = findViewById(R.id.btn_userAgreement);
        btnTermsofUse.setOnClickListener(this);
        btnPrivacyPolicy.setOnClickListener(this);

        //firebase
        mAuth = FirebaseAuth.getInstance();
        // Checks run in order and only the first failing one is reported, so the password is
        // checked only after the email passes the pattern. Sign-in starts only when all fields
        // pass and the privacy checkbox is ticked.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Email = edtEmail.getText().toString().trim();
                Password = edtPassword.getText().toString().trim();

                if (Email.isEmpty()) {
                    edtEmail.setError("Please Enter Email Address");
                } else if (!Email.matches(emailPatternjoinUs)) {
                    edtEmail.setError("Please Enter Valid Email Address");
                } else if (Password.isEmpty()) {
                    edtPassword.setError("Please Enter Password");
                } else if (cbPrivacyPolicy.isChecked()) {
                    // The dialog stays up until the history read completes, sign-in fails or a
                    // read is cancelled.
                    loadingDialog.show();
                    // Passing the activity ties the completion callback to its lifecycle, so the
                    // callback is removed if the activity stops first.
                    mAuth.signInWithEmailAndPassword(Email, Password).addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d("ContentValues", "createUserWithEmail:success");
                                Toast.makeText(LoginActivity.this, "Login Successfull", Toast.LENGTH_SHORT).show();
                                FirebaseUser user = mAuth.getCurrentUser();

                                // Kept in a field because the chained listeners run after this
                                // callback has returned.
                                FirebaseCurrentUserID = user.getUid();
                                // Local users, the in-memory list and local records are all
                                // cleared before any read, so an earlier account or attempt adds
                                // nothing. The profile at Users/<uid> is then read once with
                                // postListener, which is assigned later in onCreate and so is set
                                // before any click can complete.
                                AppContext.getInstance().getUserManage().DeleteUsers();
                                UserData.clear();
                                AppContext.getInstance().getRecordManage().DeleteRecords();

                                //user data

                                mDatabase.child("Users").child(user.getUid()).addListenerForSingleValueEvent(postListener);

                            } else {
                                // If sign in fails, display a message to the user.
                                loadingDialog.dismiss();
                                Log.w("ContentValues", "createUserWithEmail:failure", task.getException());
                                // The failed task's exception message is shown to the user as it
                                // is.
                                Toast.makeText(LoginActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Reached only when email and password are valid but the checkbox is not
                    // ticked.
                    Toast.makeText(LoginActivity.this, "Please Agree to the Acme Health Terms and Conditions And Privacy Policy", Toast.LENGTH_LONG).show();
                }
            }
        });

        // First step of the loading chain. Whether or not the profile has a User_ID, it goes on to
        // request family members, whose listener then requests BP history.
        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Build the logged-in user's profile
                if (dataSnapshot.hasChild("User_ID")) {

                    // Unlike in the family listener, these fields are read without presence
                    // checks.
                    String username = dataSnapshot.child("UserName").getValue().toString();
                    String email = dataSnapshot.child("Email_ID").getValue().toString();
                    int gender;
                    String appGender = dataSnapshot.child("Gender").getValue().toString();
                    // "female" in any letter case maps to 0; every other value, including an empty
                    // one, maps to 1.
                    if (appGender.equalsIgnoreCase("female")){
                        gender = 0;
                    }else {
                        gender = 1;
                    }
                    String contactNo = dataSnapshot.child("ContactNo").getValue().toString();

                    // A " cm" suffix, if present, is removed before parsing. The cast truncates
                    // the float, so "70.8" becomes 70.
                    String weight = dataSnapshot.child("Weight").getValue().toString().replace(" cm", "");

                    int convrtedWeight = (int) Float.parseFloat(weight);

                    mUserinfo = new UserInfo();

                    mUserinfo.Email = email;
                    // Height and Birthday are read where stored; the fixed values stand in for
                    // entries written without them.
                    mUserinfo.Height = 152;
                    if (dataSnapshot.hasChild("Height")){
                        // Height goes through Integer.parseInt, not a float parse, so it has to be
                        // a whole number such as "160".
                        mUserinfo.Height = Integer.parseInt(dataSnapshot.child("Height").getValue().toString());
                    }
                    mUserinfo.Weight = convrtedWeight;
                    mUserinfo.Name = username;
                    mUserinfo.Phone = contactNo;
                    mUserinfo.Sex = gender;
                    mUserinfo.Birthday = "02/05/2005";
                    if (dataSnapshot.hasChild("Birthday")){
                        mUserinfo.Birthday = dataSnapshot.child("Birthday").getValue().toString();
                    }
                    // Index decides where this profile sits after the sort in the family listener.
                    mUserinfo.Index = Integer.parseInt(dataSnapshot.child("Index").getValue().toString());

                    // User_ID has the form <uid>_<n>. For example, "abc_0" splits into "abc" and
                    // "0", and the profile is marked selected when "abc" equals the signed-in uid,
                    // ignoring case.
                    String[] arrayUserId = dataSnapshot.child("User_ID").getValue().toString().split("_");

                    if (arrayUserId[0].equalsIgnoreCase(FirebaseCurrentUserID)) {
                        mUserinfo.Selected = 1;
                    }

                    UserData.add(mUserinfo);
                }

                // History is read once, from BP_History/<uid> after the family load, so the main
                // screen opens once and after the users are stored.
                mDatabase.child("Family").child(FirebaseCurrentUserID).addListenerForSingleValueEvent(postListenerFamilyMember);
            }

            // Ends the spinner and shows the error, so the log-in can be tried again; the family and
            // history reads do the same.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w("Constraints", "loadPost:onCancelled", databaseError.toException());
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        // Builds one profile per child of Family/<uid>. A missing name, email or contact becomes
        // "", a missing gender 1, a missing height 152 and a missing birthday "02/05/2005".
        // Weight, Index and User_ID must be present.
        postListenerFamilyMember = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Build a profile for each family member
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                    String username = "" , email = "" , contactNo = "";
                    int gender;

                    // Name, email and contact default to "" when the child is missing. Gender
                    // falls back to 1, the same value as any non-"female" entry.
                    if (postSnapshot.hasChild("UserName")){
                        username = postSnapshot.child("UserName").getValue().toString();
                    }

                    if (postSnapshot.hasChild("Email_ID")){
                        email = postSnapshot.child("Email_ID").getValue().toString();
                    }

                    if (postSnapshot.hasChild("Gender")){
                        String appGender = postSnapshot.child("Gender").getValue().toString();
                        if (appGender.equalsIgnoreCase("female")){
                            gender = 0;
                        }else {
                            gender = 1;
                        }
                    }else {
                        gender = 1;
                    }

                    if (postSnapshot.hasChild("ContactNo")){
                        contactNo = postSnapshot.child("ContactNo").getValue().toString();
                    }

                    // Weight is parsed as a float and truncated, with no " cm" stripping here.
                    String weight = postSnapshot.child("Weight").getValue().toString();

                    int convrtedWeight = (int)Float.parseFloat(weight);

                    mUserinfo = new UserInfo();

                    mUserinfo.Email = email;
                    mUserinfo.Height = 152;
                    if (postSnapshot.hasChild("Height")){
                        mUserinfo.Height = Integer.parseInt(postSnapshot.child("Height").getValue().toString());
                    }
                    mUserinfo.Weight = convrtedWeight;
                    mUserinfo.Name = username;
                    mUserinfo.Phone = contactNo;
                    mUserinfo.Sex = gender;

                    mUserinfo.Birthday = "02/05/2005";
                    if (postSnapshot.hasChild("Birthday")){
                        mUserinfo.Birthday = postSnapshot.child("Birthday").getValue().toString();
                    }
                    mUserinfo.Index = Integer.parseInt(postSnapshot.child("Index").getValue().toString());

                    // Same <uid>_<n> split and case-insensitive uid match as for the own profile.
                    String[] arrayUserId = postSnapshot.child("User_ID").getValue().toString().split("_");

                    if (arrayUserId[0].equalsIgnoreCase(FirebaseCurrentUserID)) {
                        mUserinfo.Selected = 1;
                    }

                    UserData.add(mUserinfo);
                }

                // The sort covers the own profile and the family members together.
                // Collections.sort is stable, so profiles with equal Index keep their load order,
                // own profile first.
                Collections.sort(UserData, new Comparator<UserInfo>() {
                    @Override
                    public int compare(UserInfo obj1, UserInfo obj2) {
                        // Ascending order
                        return Integer.valueOf(obj1.Index).compareTo(obj2.Index);
                    }
                });

                // Users are added in sorted order, into a store emptied at sign-in.
                for (int i = 0; i < UserData.size(); i++) {
                    AppContext.getInstance().getUserManage().AddUser(UserData.get(i));
                }

                // History is requested only after every user has been stored.
                mDatabase.child("BP_History").child(FirebaseCurrentUserID).addListenerForSingleValueEvent(postListenerHistory);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w("Constraints", "loadPost:onCancelled", databaseError.toException());
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        postListenerHistory = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // BP_History/<uid> is two levels deep: each child groups readings, and each
                // grandchild is one reading.
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    for (DataSnapshot loopPostSnpshot : postSnapshot.getChildren()) {

                        // Readings without User_ID are skipped.
                        if (loopPostSnpshot.hasChild("User_ID")) {
                            // The part after "_" in User_ID is the user index
                            String userId = loopPostSnpshot.child("User_ID").getValue().toString();
                            String[] arrayUserId = userId.split("_");
                            // The part after the first "_" is the user index; for example, "abc_2"
                            // gives 2. It becomes the record's Index and is also the key passed to
                            // AddRecord.
                            int userIndex = Integer.parseInt(arrayUserId[1]);

                            // Expected as day, English month abbreviation, year, then 24-hour
                            // time, matching the pattern below.
                            String stringdate = loopPostSnpshot.child("dateTime").getValue().toString();

                            // Month names are English, as the app writes them, whatever the
                            // device's language.
                            SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

                            Date mDate = null;
                            // A date that does not parse skips that record.
                            try {
                                mDate = df.parse(stringdate);

                            } catch (ParseException e) {
                                e.printStackTrace();
                                continue;
                            }

                            // Epoch milliseconds. The pattern has no zone, so the text is read in
                            // the device's default time zone.
                            long timeInMilliseconds = mDate.getTime();

                            mRecordInfo = new RecordInfo();

                            // Values may be stored as decimal text. Each is parsed as a float and
                            // truncated toward zero, so "120.6" becomes 120.
                            mRecordInfo.Sys = (int) Float.parseFloat(loopPostSnpshot.child("Sys").getValue().toString());
                            mRecordInfo.Dia = (int) Float.parseFloat(loopPostSnpshot.child("Dia").getValue().toString());
                            mRecordInfo.Pulse = (int) Float.parseFloat(loopPostSnpshot.child("Pulse").getValue().toString());
                            mRecordInfo.Ihb = (int) Float.parseFloat(loopPostSnpshot.child("lhb").getValue().toString());
                            mRecordInfo.DateTime = timeInMilliseconds;
                            mRecordInfo.Index = userIndex;

                            AppContext.getInstance().getRecordManage().AddRecord(userIndex, mRecordInfo);
                        }
                    }
                }

                // Also reached when there is no history at all, so an account without readings
                // still gets to the main screen.
                loadingDialog.dismiss();
                Intent intent = new Intent(LoginActivity.this, MainFragmentActivity.class);
                // A main screen already open is closed, not doubled.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing takes the login screen off the back stack, so back from the main
                // screen does not return here.
                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w("Constraints", "loadPost:onCancelled", databaseError.toException());
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        //Click action
        btnJoinUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up opens on top without finishing this screen, so back returns to login.
                Intent intent = new Intent(LoginActivity.this, JoinUsActivity.class);
                startActivity(intent);
            }
        });

        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the email field is used, and it must pass the same pattern as for login.
                final String email = edtEmail.getText().toString().trim();
                if (email.matches(emailPatternjoinUs)) {
                    PopupDialog.create(LoginActivity.this).controller(AlertController.build().title("Forgot Password?").titleGravity(Gravity.CENTER).message("We have sent you instructions to reset your password! Please check your email to reset password!")
                            .negativeButton("Cancel", null).positiveButton("Submit", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The loading dialog covers the reset request and is dismissed
                                    // on both success and failure.
                                    loadingDialog.show();
                                    mAuth.sendPasswordResetEmail(email)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        loadingDialog.dismiss();
                                                        new IOSDialog.Builder(LoginActivity.this)
                                                                .title("Acme Health BP Monitor")
                                                                .message("We have sent you instructions to reset your password! Please check your email to reset password!")
                                                                .positiveButtonText("Ok")
                                                                .positiveClickListener(new IOSDialog.Listener() {
                                                                    @Override
                                                                    public void onClick(@NonNull IOSDialog dialog) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .build()
                                                                .show();
                                                    } else {
                                                        loadingDialog.dismiss();
                                                        // A failure shows the task's exception message in
                                                        // the same dialog style as the success message.
                                                        new IOSDialog.Builder(LoginActivity.this)
                                                                .title("Acme Health BP Monitor")
                                                                .message(task.getException().getMessage())
                                                                .positiveButtonText("Ok")
                                                                .positiveClickListener(new IOSDialog.Listener() {
                                                                    @Override
                                                                    public void onClick(@NonNull IOSDialog dialog) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                                .build()
                                                                .show();
                                                    }
                                                }
                                            });
                                }
                            })).show();
                } else {
                    loadingDialog.dismiss();
                    // An empty field also fails the pattern, so it is checked first to get its own
                    // message.
                    if (email.length() < 1) {
                        edtEmail.setError("Please enter Email Address");
                    } else if (!email.matches(emailPatternjoinUs)) {
                        edtEmail.setError("Please enter Valid Email Address");
                    }
                }
            }
        });

    }

    /**
     * Looks up the inputs and buttons used by the click handlers. The privacy and terms links are
     * looked up separately in onCreate.
     */
    private void findViews() {
        edtEmail = findViewById(R.id.edt_email);
        edtPassword = findViewById(R.id.edt_password);
        btnLogin = findViewById(R.id.btn_login);
        btnJoinUs = findViewById(R.id.btn_joinUs);
        cbPrivacyPolicy = findViewById(R.id.cbPrivacyPolicy);
        btnForgotPassword = findViewById(R.id.btn_ForgotPassword);

    }

    @Override
    public void onClick(View v) {
        // This shared handler is registered only for the privacy and terms links, so any other
        // view id does nothing.
        if (v.getId() == R.id.btn_privacyPolicy) {
            startActivity(new Intent(LoginActivity.this, PrivacyAndProtocolActivity.class));
        } else if (v.getId() == R.id.btn_userAgreement) {
            startActivity(new Intent(LoginActivity.this, TermsandConditionActivity.class));
        }
    }
}
